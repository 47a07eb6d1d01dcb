/*
 * Supplies the Japanese texts for seven parse and encoding error messages, each starting with a
 * bracketed GLX code and looked up by keys such as "overflow" or "surrogateErr".
 */
package com.wm.g11n.resources;

import java.util.ListResourceBundle;

public class AceMessages_ja extends ListResourceBundle {
	  private static final Object[][] content = {
        { "overflow",     "[GLX.001.0001] ParseException: 位置指定文字列がオーバフローしました。" },
        { "base",         "[GLX.001.0002] ParseException: 基数値が範囲を超えました。" },
        { "maxint",       "[GLX.001.0003] ParseException: 戻り値が Unicode 文字の最大値を超えました。" },
        { "prange",       "[GLX.001.0004] ParseException: 入力値が範囲外です。" },
        { "javaIDFault",  "[GLX.002.0005] エンコーディングエラー: 戻り値のうち 1 文字が無効な Java ID パートでした。" },
        { "surrogateErr", "[GLX.001.0005] エンコーディングエラー: 不正な代理シーケンスです。" },
        { "range",        "[GLX.001.0105] ParseException: 文字列の終端を超えてデコードされた文字を挿入しようとしました。" }
    };

    /**
     * Returns the shared static table; ResourceBundle looks up any key absent here in the parent
     * bundle, if one exists.
     */
    protected Object[][] getContents()
	  {
        return content;
    }
}
