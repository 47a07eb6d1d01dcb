/*
 * Chinese texts for the date entry error; in a Java literal \' is a plain apostrophe, so \'\' here
 * is the same as ''.
 */
package com.wm.g11n.resources;

import java.util.ListResourceBundle;

public class DateFieldMessages_zh extends ListResourceBundle
{
	protected Object[][] getContents()
	{
		return contents;
	}
	
	
	private static Object[][] contents = 	{
        {"date_parse_error",		       	"无效输入：请用\'\'{0}\'\'格式输入日期。"},
        {"date_parse_error_title",		       	"[GBL.001.0145] 输入错误"}
		
};

}
