package com.wm.util.template;

/**
 * Splits template text into literal text (Strings) and tag tokens. A tag is written
 * %name args% where name is one of the tags below; args are split on spaces, single quotes
 * group. "%%" stands for a literal '%', and a '%' that does not start a known tag is text.
 * <pre>
 *   %value [options] name%                  ValueToken
 *   %loop [-struct] [-eol] [-excludeprivate] [name]% ... %end%   LoopToken
 *   %loopsep 'text'%                        LoopSepToken
 *   %switch name% %case 'x'% ... %case% ... %end%                SwitchToken, CaseToken
 *   %scope [name] [param=value ...]% ... %end%                   ScopeToken
 *   %rename [-copy] from to%                RenameToken
 *   %include [-var] file [valuesKey]%       IncludeToken
 *   %invoke service% ... %onerror% ... %end%                     InvokeToken, OnErrorToken
 *   %comment% ... %end%                     CommentToken
 *   %sysvar date|host|lastmod|property(p)%  SysvarToken
 *   %bundle name% ... %end%                 message bundle for %message%
 *   %message key%                           the bundle's text for key
 *   %nl%                                    a line separator
 *   %end%, %endloop%, %endswitch%, ...      EndToken (any tag starting with "end")
 * </pre>
 * A tag that opens a body (and %end%, %onerror%) swallows the line break right after it, unless
 * it has the argument +nl.
 */
public class TemplateTokenizer {

  String text;
  int pos;
  int len;

  public TemplateTokenizer(String text) {
    this.text = (text == null) ? "" : text;
    this.len = this.text.length();
    this.pos = 0;
  }

  public static TemplateToken newRootToken(String text, long lastmod) {
    return new TemplateToken(new TemplateTokenizer(text), lastmod);
  }

  public boolean hasMoreTokens() {
    return pos < len;
  }

  /**
   * The next run of literal text as a String, or the next tag as a TemplateToken.
   */
  public Object nextToken() {
    StringBuffer sb = new StringBuffer();

    while (pos < len) {
      char c = text.charAt(pos);

      if (c == '%') {
        if (pos + 1 < len && text.charAt(pos + 1) == '%') {
          sb.append('%');
          pos += 2;
          continue;
        }

        int end = findTagEnd(pos + 1);
        if (end > 0) {
          String body = text.substring(pos + 1, end).trim();
          int wl = 0;
          while (wl < body.length() && Character.isLetter(body.charAt(wl)))
            wl++;
          String name = body.substring(0, wl).toLowerCase();
          String args = body.substring(wl).trim();

          if (wl > 0 && (wl == body.length() || body.charAt(wl) == ' ' || body.charAt(wl) == '\t')
              && isTag(name)) {
            if (sb.length() > 0)
              return sb.toString();

            TemplateToken t = newToken(name, args);
            pos = end + 1;
            if (t.skipNewline)
              skipNewline();
            return t;
          }
        }
      }

      sb.append(c);
      pos++;
    }

    return sb.toString();
  }

  /** The index of the '%' that closes a tag opened before from, or -1 (quotes may hide '%'). */
  private int findTagEnd(int from) {
    boolean quoted = false;

    for (int i = from; i < len; i++) {
      char c = text.charAt(i);

      if (c == '\'')
        quoted = !quoted;
      else if (c == '%' && !quoted)
        return i;
      else if ((c == '\n' || c == '\r') && !quoted)
        return -1;
    }
    return -1;
  }

  private void skipNewline() {
    if (pos < len && text.charAt(pos) == '\r')
      pos++;
    if (pos < len && text.charAt(pos) == '\n')
      pos++;
  }

  static boolean isTag(String name) {
    return name.startsWith("end") || name.equals("value") || name.equals("loop")
        || name.equals("loopsep") || name.equals("switch") || name.equals("case")
        || name.equals("scope") || name.equals("rename") || name.equals("include")
        || name.equals("invoke") || name.equals("onerror") || name.equals("comment")
        || name.equals("sysvar") || name.equals("bundle") || name.equals("message")
        || name.equals("nl");
  }

  static TemplateToken newToken(String name, String args) {
    if (name.startsWith("end"))
      return new EndToken(args);
    if (name.equals("value"))
      return new ValueToken(args);
    if (name.equals("loop"))
      return new LoopToken(args);
    if (name.equals("loopsep"))
      return new LoopSepToken(args);
    if (name.equals("switch"))
      return new SwitchToken(args);
    if (name.equals("case"))
      return new CaseToken(args);
    if (name.equals("scope"))
      return new ScopeToken(args);
    if (name.equals("rename"))
      return new RenameToken(args);
    if (name.equals("include"))
      return new IncludeToken(args);
    if (name.equals("invoke"))
      return new InvokeToken(args);
    if (name.equals("onerror"))
      return new OnErrorToken(args);
    if (name.equals("comment"))
      return new CommentToken(args);
    if (name.equals("sysvar"))
      return new SysvarToken(args);
    if (name.equals("bundle"))
      return new BundleToken(args);
    if (name.equals("message"))
      return new MessageToken(args);
    return new NewlineToken(args);
  }

  /** %bundle name%: the body's %message% tags read this bundle. */
  static class BundleToken extends TemplateToken {
    String name;

    BundleToken(String args) {
      super(args);
    }

    public boolean processArg(String value, int index) {
      if (super.processArg(value, index))
        return true;
      name = value;
      return true;
    }

    public void eval(Reporter r, String encoding) {
      r.pushBundle();
      if (name != null)
        r.setBundle(name);
      super.eval(r, encoding);
      r.popBundle();
    }
  }

  /** %message key%: the text of key in the current bundle, or key itself. */
  static class MessageToken extends EmptyToken {
    String key;

    MessageToken(String args) {
      super(args);
    }

    public boolean processArg(String value, int index) {
      if (super.processArg(value, index))
        return true;
      key = value;
      return true;
    }

    public void eval(Reporter r, String encoding) {
      if (key != null)
        r.appendBundleString(key);
    }
  }

  /** %nl%: a line separator. */
  static class NewlineToken extends EmptyToken {
    NewlineToken(String args) {
      super(args);
    }

    public void eval(Reporter r, String encoding) {
      r.newline();
    }
  }
}
