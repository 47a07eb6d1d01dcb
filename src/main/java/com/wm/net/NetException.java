package com.wm.net;

import com.wm.util.LocalizedIOException;

/**
 * Exceptions thrown by network code.
 */
public class NetException extends LocalizedIOException
{

/**
 * Completion code. It stays 0 for every constructor except the one taking a code, so getCode
 * cannot tell an unset code from an explicit 0.
 */
int code;

/**
 * Create an exception with only a message.
 * @param s message
 */
public NetException(String s) {
  super(s);
}
/**
 * Create an exception with a constant text message.
 * @param bundleClass the Class containing the ResourceBundle containing the message entry
 * @param bundleKey key used to lookup the message text in the Locale-specific ResourceBundle
 * @param sourceId unique identifier for the message template
 */
public NetException(Class bundleClass, String bundleKey, String sourceId) {
  super(bundleClass, bundleKey, sourceId);
}

/**
 * Create an exception with code and a constant text message.
 * @param bundleClass the Class containing the ResourceBundle containing the message entry
 * @param bundleKey key used to lookup the message text in the Locale-specific ResourceBundle
 * @param sourceId unique identifier for the message template
 * @param code completion code
 */
public NetException (Class bundleClass, String bundleKey, String sourceId, int code)
{
  super (bundleClass, bundleKey, sourceId);
  // This is the only constructor that sets code.
  this.code = code;
}

/**
 * Create an exception with a text message parameterized by a single substitution parameter.
 * @param bundleClass the Class containing the ResourceBundle containing the message entry
 * @param bundleKey key used to lookup the message text in the Locale-specific ResourceBundle
 * @param sourceId unique identifier for the message template
 * @param parameter parameter used to expand the message
 */
public NetException(Class bundleClass, String bundleKey, String sourceId, String parameter) {
  super(bundleClass, bundleKey, sourceId, parameter);
}

/**
 * Create an exception with a text message parameterized by multiple substitution parameters.
 * @param bundleClass the Class containing the ResourceBundle containing the message entry
 * @param bundleKey key used to lookup the message text in the Locale-specific ResourceBundle
 * @param sourceId unique identifier for the message template
 * @param subs parameters used to expand the message
 */
public NetException(Class bundleClass, String bundleKey, String sourceId, Object[] subs) {
  super(bundleClass, bundleKey, sourceId, subs);
}


/**
 * Get completion code, if any
 */
public final int getCode () {
  // Returns 0 when the exception was created without a code.
  return code;
}
}
