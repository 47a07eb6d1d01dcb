/*
 * Exception carrying either a resource-bundle message or a plain message with a return code and
 * log text, which getRC and getLog return.
 */
package com.wm.net;

import com.wm.util.LocalizedException;

public class ftpCException extends LocalizedException {
  private int rc;
  private String log;

  public ftpCException(Class bundleClass, String bundleKey, String sourceId) {
    super(bundleClass, bundleKey, sourceId);
  }

  public ftpCException(Class bundleClass, String bundleKey, String sourceId, String parameter) {
    super(bundleClass, bundleKey, sourceId, parameter);
  }

  public ftpCException(Class bundleClass, String bundleKey, String sourceId, Object[] subs) {
    super(bundleClass, bundleKey, sourceId, subs);
  }

  public ftpCException(String msg) {
    // A plain message gets return code -1 and a null log.
    this(-1, msg, null);
  }

  public ftpCException(int rc, String msg, String log) {
    super(msg);

    this.rc = rc;
    this.log = log;
  }

  public String getLog() {
    return log;
  }

  public int getRC() {
    return rc;
  }
}
