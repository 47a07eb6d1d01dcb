/*
 * Renders an IData tree as indented text with one line per key. toString starts appendReport at
 * indent 0, and appendReport walks the cursor and recurses into nested IData and IData[] values
 * two spaces deeper each level, while appendKey writes the indent and the text.
 */
package com.wm.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

public class StringComposer
{
  private final static void appendKey(StringBuffer sb, int indent, String key)
  {
    // The indent is a run of spaces, so a negative indent makes the array allocation throw.
    char[] charArray = new char[indent];
    for (int i=0; i<charArray.length; i++)
      charArray[i] = ' ';
    sb.append(charArray);
    sb.append(key);
  }

  private final static void appendReport(StringBuffer sb, int indent, IData data)
  {
    IDataCursor cursor = data.getCursor();
    while (cursor.next()) {
      String key = cursor.getKey();
      Object value = cursor.getValue();
      if (value == null) {
        appendKey(sb, indent, String.valueOf(key) + " = null\n");
      } else if (value instanceof Object[]) {
        // Each element gets its own "key[i]" line, marked " = null" when empty, followed by its
        // own entries two spaces deeper.
        if (value instanceof IData[]) {
          IData d[] = (IData[])value;
          for (int i=0; i<d.length; i++) {
            appendKey(sb, indent, String.valueOf(key) + '[' + i + ']'
                                      + (d[i] == null ? " = null" : "") + '\n');
            if (d[i] != null)
              appendReport(sb, indent + 2, d[i]);
          }
        } else if (value instanceof String[]) {
          String s[] = (String[])value;
          // String arrays print inline on one line, such as "key = {a, b}".
          appendKey(sb, indent, String.valueOf(key) + " = {");
          for (int i=0; i<s.length; i++) {
            sb.append(s[i]);
            if (i+1 < s.length)
              sb.append(", ");
          }
          sb.append("}\n");
        } else {
          // Other object arrays are summarized by length only, such as "key = *object[], size=3".
          Object[] o = (Object[])value;
          appendKey(sb, indent, String.valueOf(key) + " = *object[]"
                                    + ", size=" + o.length + '\n');
        }
      } else if (value instanceof IData) {
        appendKey(sb, indent, String.valueOf(key) + " = \n");
        appendReport(sb, indent+2, (IData)value);
      } else if (value instanceof String) {
        String string = (String)value;
        appendKey(sb, indent, String.valueOf(key) + " = " + string + '\n');
      } else {
        // Any other value prints its toString and its class, such as "n = 5 (class
        // java.lang.Integer)".
        appendKey(sb, indent, String.valueOf(key) + " = " + value.toString()
                                  + " (" + value.getClass() + ')' + '\n');
      }
    }
  }

  public final static String toString(IData data) {
    StringBuffer sb = new StringBuffer();
    appendReport(sb, 0, data);
    return sb.toString();
  }
}
