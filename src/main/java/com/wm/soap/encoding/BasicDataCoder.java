package com.wm.soap.encoding;

import com.wm.data.IData;
import com.wm.soap.coder.BaseTypeCoder;
import com.wm.soap.coder.IComplexTypeCoder;
import com.wm.soap.coder.SoapConstants;

/**
 * This class is the intermediary between a top-level object (IData) and the
 * complex type coder registry. IData values are passed through unchanged
 * when broken up and when a container is created.
 *
 */
public class BasicDataCoder
  extends BaseTypeCoder
  implements IComplexTypeCoder {

  public BasicDataCoder() {
  }

  /**
   * Breaks apart a complex object into its constituent components
   * in form of IData objects.
   */
  public IData breakup(Object data) {
    // The value must already be an IData. Any other type throws ClassCastException, and null
    // passes through.
    return (IData) data;
  }

  /**
   * Creates container based on the view provided by IData
   */
  public Object createContainer(IData children) {
    // The children are returned as the container itself, so breakup and createContainer hand back
    // the same object.
    return children;
  }

  /**
   * Returns the machine representation of the data type.
   */
  public Class getJavaClass() {
    return SoapConstants.DEFAULT_IDATA;
  }

  /**
   * Note that this will always be true
   */
  public boolean isComplexTypeCoder() {
    return true;
  }

  /**
   * Note that this will always be false
   */
  public boolean isSimpleTypeCoder() {
    return false;
  }
}
