/*
 * Simplified Chinese texts for the three Base32 error keys; each keeps its bracketed GLX code, so
 * the code stays the same across locales.
 */
package com.wm.g11n.resources;

import java.util.ListResourceBundle;

public class Base32Messages_zh extends ListResourceBundle {
	  private static final Object[][] content = {
        { "errorCanonicalLength", "[GLX.001.0200] 不标准的 Base32 字符串长度。" },
        { "errorCanonicalEnd",   "[GLX.001.0201] 在 Base32 字符串的末尾有不标准的位。" },
        { "errorInvalidChar",    "[GLX.001.0202] 在 Base32 字符串中有无效的字符。" }
    };

    protected Object[][] getContents()
	  {
        return content;
    }
}
