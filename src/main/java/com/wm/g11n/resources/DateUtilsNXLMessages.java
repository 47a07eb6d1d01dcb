/*
 * Base bundle of date patterns and field orders; keys "1" to "3" map to String arrays giving
 * year-month-day, month-day-year and day-month-year order, each followed by hour through tz.
 */
package com.wm.g11n.resources;

import java.util.ListResourceBundle;

public class DateUtilsNXLMessages extends ListResourceBundle
{
	protected Object[][] getContents()
	{
		return contents;
	}
	
	/**
	 * In SimpleDateFormat syntax, 'Z' is a literal Z and z is a zone name; SS pads milliseconds to
	 * at least two digits, so 7 ms prints as 07.
	 */
	private static Object[][] contents = 	{
		{"invariantGmtDatePatternNXL",  	"yyyy/MM/dd HH:mm:ss.SS z"},
		{"invariantGmtDateTimePatternNXL",  "yyyy/MM/dd HH:mm:ss.SS'Z'"},
        {"iso8601DatePatternNXL",	        "yyyy-MM-dd'T'HH:mm:ss.SS'Z'"},
        {"fallback_date_string_ymd",		"yyyy-MM-dd"},
		
        {"1",new String[]{"year","month","day","hour","minute","sec","msec","tz"}},		
        {"2",new String[]{"month","day","year","hour","minute","sec","msec","tz"}},    			
        {"3",new String[]{"day","month","year","hour","minute","sec","msec","tz"}}    			

    };
	
}
