/*
 * Gives zh_TW the same English messages and codes as zh_HK. Each key of the zh parent is redefined
 * here, so ResourceBundle lookups never fall back to the Chinese strings.
 */
package com.wm.g11n.resources;

import java.util.ListResourceBundle;

public class encodingUtilsMessages_zh_TW extends ListResourceBundle 
{
	static final Object[][] contents = new Object[][] 
    {
    	{"fnf.exception","[GBL.002.0000] File Not Found."},
    	{"security.exception","[GBL.002.0001] Security Exception."},
    	{"nullpointer.exception","[GBL.002.0002] NullPointerException."},
    	{"test.exception","[GBL.002.0100] Test Exception: "},
		{"bundle.locale","null"}
    };

	protected Object[][] getContents() 
	{
     return contents;
	}
}
