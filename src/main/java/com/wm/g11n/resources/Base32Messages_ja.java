/*
 * Japanese texts for three Base32 decoding errors: non-canonical length, non-canonical trailing
 * bits and an invalid character, keyed errorCanonicalLength, errorCanonicalEnd and
 * errorInvalidChar.
 */
package com.wm.g11n.resources;

import java.util.ListResourceBundle;

public class Base32Messages_ja extends ListResourceBundle {
	  private static final Object[][] content = {
        { "errorCanonicalLength", "[GLX.001.0200] Base32 文字列の長さが非標準です。" },
        { "errorCanonicalEnd",   "[GLX.001.0201] Base32 文字列の最後に非標準なビットがあります。" },
        { "errorInvalidChar",    "[GLX.001.0202] Base32 文字列に無効な文字があります。" }
    };

    protected Object[][] getContents()
	  {
        return content;
    }
}
