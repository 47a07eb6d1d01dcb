/*
 * Supplies Simplified Chinese texts under the same seven keys as the Japanese AceMessages bundle,
 * and each message keeps its bracketed GLX code unchanged.
 */
package com.wm.g11n.resources;

import java.util.ListResourceBundle;

public class AceMessages_zh extends ListResourceBundle {
	  /**
	   * Keys must stay identical across locales, because lookup matches the exact key string and
	   * raises MissingResourceException when no bundle in the chain has it.
	   */
	  private static final Object[][] content = {
        { "overflow",     "[GLX.001.0001] ParseException：定位字符串溢出。" },
        { "base",         "[GLX.001.0002] ParseException：基准值超出允许范围。" },
        { "maxint",       "[GLX.001.0003] ParseException：返回值超出最大可能的 Unicode 字符。" },
        { "prange",       "[GLX.001.0004] ParseException：输入字符越界。" },
        { "javaIDFault",  "[GLX.002.0005] 编码错误：在返回字符中的一个字符是无效的Java ID。这是不应该发生的。" },
        { "surrogateErr", "[GLX.001.0005] 编码错误：非法的代理序列。" },
        { "range",        "[GLX.001.0105] ParseException：试图插入的解码字符超出字符串的末尾。" }
    };

    protected Object[][] getContents()
	  {
        return content;
    }
}
