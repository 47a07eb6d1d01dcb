/*
 * Texts of the date entry error dialog: its title and its message, whose {0} takes the date format
 * the user should follow.
 */
package com.wm.g11n.resources;

import java.util.ListResourceBundle;

public class DateFieldMessages extends ListResourceBundle
{
	protected Object[][] getContents()
	{
		return contents;
	}

	private static Object[][] contents = 	{
        {"date_parse_error",		       	"Invalid Entry: Please enter a date in the format ''{0}''."},
        {"date_parse_error_title",		       	"[GBL.001.0145] Input Error"}
};
}
