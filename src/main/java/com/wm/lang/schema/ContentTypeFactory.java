package com.wm.lang.schema;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSContentType;
import com.wm.lang.ns.NSDatatype;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.NSType;
import com.wm.lang.ns.Namespace;

/**
 * This factory comprises a Static helper method which is used
 * to construct the correct type of Schema item based upon the
 * attributes contained in an IData object.
 * 
 */
public class ContentTypeFactory
{
	/**
	 * The key whose value chooses between SIMPLE, COMPLEX and SCHEMA.
	 */
	static final String CONTENT_TYPE = "contentType";
	
	/**
	 * Construct a content type from an IData object.
	 * 
	 * @param ns
	 * @param values
	 * @return the content type, or null if none could be created
	 */
	public static final ContentType create(Namespace ns, IData values)
  {
    // This must run before the type is read. It rewrites a missing or unrecognized contentType to
    // SIMPLE in the caller's data.
    handleMigration(values);

		IDataCursor ic = values.getCursor();
		int type = IDataUtil.getInt(ic, CONTENT_TYPE, -1);
		ContentType content = null;
    switch(type)
    {
    	case 1:
      {
        // NSContentType and NSDatatype node types are built by NSDatatype; every other node type
        // goes through DatatypeFactory.
        NSType nodeType = NSType.create(IDataUtil.getString(ic, "node_type"));

        try
        {
          if ((nodeType.equals(NSContentType.TYPE)) || (nodeType.equals(NSDatatype.TYPE)))
            content = (ContentType) NSDatatype.create(ns, values);
          else
            content = (ContentType) DatatypeFactory.create(ns, values);
        }
        catch (NSException nse)
        {
          // the datatype could not be created; null is returned
        }
  		break;
      }
    	case 2:
      {
  	    // The complex type is created without a namespace.
  	    content = (ContentType) WmComplexType.create(null, values);
  		break;
      }
    	case 3:
      {
        content = (ContentType) NSSchema.create(ns, values);
        break;
      }
    }
    ic.destroy();
    // A value outside 1 to 3, or a failed datatype creation, leaves this null.
    return content;
  }

  static final void handleMigration(IData values)
  {
    IDataCursor ic = values.getCursor();
		int type = IDataUtil.getInt(ic, CONTENT_TYPE, -1);

    switch(type)
    {
    	case 1:
      {
        break;
      }
    	case 2:
      {
        break;
      }
    	case 3:
      {
        break;
      }
      default:
      {
        // The value is written as a string, and internalType is set to "instance" as well.
        IDataUtil.put(ic, CONTENT_TYPE, Integer.toString(ContentType.SIMPLE));
        IDataUtil.put(ic, "internalType", "instance");
        break;
      }
    }
    ic.destroy();
  }
}
