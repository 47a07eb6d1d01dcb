/*
 * English texts for the date entry error under zh_HK; formatted by MessageFormat with the argument
 * yyyy-MM-dd, the message ends with 'yyyy-MM-dd'.
 */
package com.wm.g11n.resources;

import java.util.ListResourceBundle;

public class DateFieldMessages_zh_HK extends ListResourceBundle
{
	protected Object[][] getContents()
	{
		return contents;
	}
	
	
	private static Object[][] contents = 	{
        {"date_parse_error",		       	"Invalid Entry: Please enter a date in the format \'\'{0}\'\'."},
        {"date_parse_error_title",		       	"[GBL.001.0145] Input Error"}
		
};
	
}
