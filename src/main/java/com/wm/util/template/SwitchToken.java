/*
 * Renders only the children that follow a matching CaseToken. eval clears the state, then the base
 * loop hands each child to evalChild. A CaseToken sets the current match value, and each later
 * child is output only if getMatch accepts that value against the named variable.
 */
package com.wm.util.template;

public class SwitchToken extends TemplateToken {

  String name;
  boolean inMatch, matched;
  String match;

  public SwitchToken(String args) {
    super(args);
  }

  public void eval(Reporter r) {
    eval(r, null);
  }

  public void eval(Reporter r, String encoding) {
    inMatch = matched = false;
    match = null;
    super.eval(r, encoding);
  }

  /**
   * Case tokens produce no output themselves, and children before the first case are skipped
   * because inMatch is still false.
   */
  public void evalChild(Reporter r, Object o, String encoding) {
    if (o instanceof CaseToken) {
      inMatch = true;
      match = ((CaseToken)o).getMatch();
    }
    else if (inMatch && getMatch(r, match))
      super.evalChild(r, o, encoding);
  }

  /**
   * With the variable equal to 3, a case "3" matches and sets matched, so a later case with a null
   * match, acting as a default, is skipped. A null match is accepted only while nothing has
   * matched.
   */
  public boolean getMatch(Reporter r, String matchVal) {
    Object val = r.get(name);

    if (matchVal == null && !matched)
      return true;
    if (matchVal != null && val != null && matchVal.equals(val.toString())) {
      matched = true;
      return true;
    }

    return false;
  }

  public String getName() {
    return name;
  }

  /**
   * The first argument the base class leaves becomes the variable name; later ones overwrite it.
   */
  public boolean processArg(String value, int index) {
    if (super.processArg(value, index))
      return true;

    name = value;
    return true;
  }

}
