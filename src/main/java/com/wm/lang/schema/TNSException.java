package com.wm.lang.schema;

import com.wm.lang.ns.NSException;

/**
 * Thrown when a name would collide with one already defined in the same target namespace.
 * It tells the schema that holds the other definition and the details of the collision.
 */
public class TNSException extends NSException
{
  String _schemaName;
  String _detailedMessage;

  public TNSException(String msg, String detailedMessage)
  {
    super(msg);
    _detailedMessage = detailedMessage;
  }

  public TNSException(Class bundleClass, String bundleKey, String sourceID, String schemaName, String detailedMessage)
  {
    super(bundleClass, bundleKey, sourceID, schemaName);
    _schemaName = schemaName;
    _detailedMessage = detailedMessage;
  }

  public String getDetailedMessage()
  {
    return _detailedMessage;
  }

  /**
   * @return the name of the schema that already defines the name, or null.
   */
  public String getSchemaName()
  {
    return _schemaName;
  }
}
