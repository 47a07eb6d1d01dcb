/*
 * Gives Chinese messages for the four exception keys; the bracketed codes at their start match
 * those in the other encodingUtilsMessages tables, so a message can be traced whatever the locale.
 */
package com.wm.g11n.resources;

import java.util.ListResourceBundle;

public class encodingUtilsMessages_zh extends ListResourceBundle 
{
	static final Object[][] contents = new Object[][] 
    {
    	{"fnf.exception","[GBL.002.0000] 没有找到文件。"},
    	{"security.exception","[GBL.002.0001] 安全异常。"},
    	{"nullpointer.exception","[GBL.002.0002] NullPointerException."},
    	{"test.exception","[GBL.002.0100] 测试异常："},
		{"bundle.locale","null"}
    };

	protected Object[][] getContents() 
	{
     return contents;
	}
}
