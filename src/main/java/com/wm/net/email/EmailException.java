package com.wm.net.email;

import com.wm.util.LocalizedException;

/**
 * Email failure carrying either a localized bundle message or a plain text message. It adds no
 * fields of its own to LocalizedException.
 */
public class EmailException extends LocalizedException {

  /**
   * Create a new exception from a full reference into a resource bundle.
   *
   * @param bundleClass  A class that resides in the same directory as the
   *                     desired resource bundle, whose name is the same
   *                     as the bundle's name.
   *
   * @param bundleKey   A key into the bundle
   *
   * @param sourceId    An ID representing the source of the exception
   *                     (e.g. a service package).
   */
  public EmailException(Class bundleClass, String bundleKey, String sourceId) {
    super(bundleClass, bundleKey, sourceId);
  }


  /**
   * Create a new exception from a full reference into a resource bundle, with
   * a string replacement parameter.
   *
   * @param bundleClass  A class that resides in the same directory as the
   *                     desired resource bundle, whose name is the same
   *                     as the bundle's name.
   *
   * @param bundleKey   A key into the bundle
   *
   * @param sourceId    An ID representing the source of the exception
   *                     (e.g. a service package).
   *
   * @param parameter   A string that will be substituted in for 
   *                     each occurrence of &quot;{0}&quot; in the resource 
   *                     bundle message associated with bundleKey.
   */
  public EmailException(Class bundleClass, String bundleKey, String sourceId, String parameter) {
    super(bundleClass, bundleKey, sourceId, parameter);
  }

  /**
   * Create a new exception from a full reference into a resource bundle, with
   * a string replacement parameter.
   *
   * @param bundleClass  A class that resides in the same directory as the
   *                     desired resource bundle, whose name is the same
   *                     as the bundle's name.
   *
   * @param bundleKey   A key into the bundle
   *
   * @param sourceId    An ID representing the source of the exception
   *                     (e.g. a service package).
   *
   * @param subs        An array of strings that will be substituted in for 
   *                     each corresponding occurrence of &quot;{0}&quot;, 
   *                     &quot;{1}&quot;, etc in the resource 
   *                     bundle message associated with bundleKey
   *                    (e.g. the first element of subs will replace 
   *                     &quot;{0}&quot;, etc.)
   */
  public EmailException(Class bundleClass, String bundleKey, String sourceId, Object[] subs) {
    super(bundleClass, bundleKey, sourceId, subs);
  }

  /**
   * Constructs an <code>EmailException</code>.
   *
   * @param msg  the detailed error message
   */
  public EmailException(String msg) {
    super(msg);
  }

}
