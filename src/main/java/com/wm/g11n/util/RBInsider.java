package com.wm.g11n.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.ResourceBundle;

/**
 * Empty resource bundle that exposes access to the parent bundle.
 */
public class RBInsider extends ResourceBundle {

  /**
   * Holds no keys of its own, so ResourceBundle.getObject falls through to the parent.
   */
  public Enumeration getKeys() {
    return Collections.emptyEnumeration();
  }

  protected Object handleGetObject(String key) {
    return null;
  }

  /**
   * Returns whether the parent resource bundle is null.
   *
   * @return whether the parent resource bundle is null.
   */
  public boolean isParentNull() {
    return (parent == null);
  }

  /**
   * Sets the parent resource bundle with a given new parent.
   *
   * @param parent the specified parent resource bundle.
   */
  public void setParent(ResourceBundle parent) {
    // ResourceBundle.setParent is protected; this override makes it public so callers can chain
    // bundles.
    super.setParent(parent);
  }
}
