/*
 * Base node of the template tree. A token either parses children from a TemplateTokenizer or is
 * configured from a space-separated argument string, quoted with single quotes, whose pieces go to
 * processArg in order. eval walks the children: nested tokens are evaluated recursively and any
 * other non-null object is appended as text.
 */
package com.wm.util.template;

import com.wm.data.IData;
import com.wm.util.List;
import com.wm.util.StringParser;

import java.util.Enumeration;

public class TemplateToken {

  boolean skipNewline;
  List children = new List();
  long lastmod;
  String dfltEncoding = null;

  public TemplateToken() {
  }

  public TemplateToken(TemplateTokenizer tt, long lastmod) {
    this.lastmod = lastmod;
    parse(tt);
  }

  /**
   * init runs first so that processArg can override its defaults. Because processArg is called
   * from this constructor, subclass fields it sets must not have initializers, or those
   * initializers would reset the values afterwards.
   */
  protected TemplateToken(String args) {
    init();

    if (args != null) {
      StringParser st = new StringParser(args, " ", "'", false);
      int index = 0;

      while (st.hasMoreTokens())
        processArg(st.nextToken(), index++);
    }
  }

  public void eval(Reporter r) {
    eval(r, null);
  }

  public void eval(Reporter r, String encoding) {
    for (Enumeration e = children.elements(); e.hasMoreElements(); ) {
      evalChild(r, e.nextElement(), encoding);
    }
  }

  public void evalChild(Reporter r, Object o, String encoding) {
    if (o instanceof TemplateToken)
      ((TemplateToken)o).eval(r, encoding);
    else if (o != null)
      r.append(o.toString());
  }

  /**
   * pushVal before the loop and popVal after it make s visible to the children's lookups only
   * while they run.
   */
  public void evalChildrenInScope(Reporter r, IData s, String encoding) {
    r.pushVal(s);

    for (Enumeration e = children.elements(); e.hasMoreElements(); ) {
      evalChild(r, e.nextElement(), encoding);
    }

    r.popVal();
  }

  public List getChildren() {
    return children;
  }

  public void init() {
    skipNewline = true;
  }

  public boolean isEndToken(Object o) {
    return o instanceof EndToken;
  }

  /**
   * The EndToken is consumed but not stored. Each nested token's own parse consumes tokens up to
   * its EndToken, so this loop resumes after the nested block.
   */
  public void parse(TemplateTokenizer tt) {
    skipNewline = false;

    while (tt.hasMoreTokens()) {
      Object o = tt.nextToken();

      if (isEndToken(o))
        break;
      else {
        children.addElement(o);

        if (o instanceof TemplateToken)
          ((TemplateToken)o).parse(tt);
      }
    }
  }

  /**
   * Null, empty and "+nl" arguments are consumed here; false hands any other value to the
   * subclass.
   */
  public boolean processArg(String value, int index) {
    if (value == null || value.length() == 0)
      ;
    else if (value.equals("+nl"))
      skipNewline = false;
    else
      return false;

    return true;
  }

}
