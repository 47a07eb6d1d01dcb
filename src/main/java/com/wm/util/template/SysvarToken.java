/*
 * Outputs one system value. For a property(...) argument it appends that Java system property;
 * otherwise the names date, host and lastmod call the matching Reporter methods, and any other
 * name outputs nothing.
 */
package com.wm.util.template;

public class SysvarToken extends EmptyToken {

  String name, prop;

  public SysvarToken(String args) {
    super(args);
  }

  public void eval(Reporter r) {
    eval(r, null);
  }

  public void eval(Reporter r, String encoding) {
    if (name == null && prop == null)
      return;
      
    if (prop != null)
      r.append(System.getProperty(prop));
    else if (name.equals("date")) {
      r.appendDate();
    }
    else if (name.equals("host")) {
      r.appendHost();
    }
    else if (name.equals("lastmod")) {
      r.appendLastMod();
    }
  }

  /**
   * Rebuilds the property(...) form so the original argument can be shown again.
   */
  public String getValue() {
    return prop != null ? new StringBuffer("property(").append(prop).append(")").toString() : name;
  }

  /**
   * substring(9, length-1) drops the "property(" prefix and the last character, so
   * "property(user.home)" gives "user.home".
   */
  public boolean processArg(String value, int idx) {
    if (super.processArg(value, idx))
      return true;

    if (value.startsWith("property("))
      prop = value.substring(9, value.length()-1);
    else
      name = value;

    return true;
  }

}
