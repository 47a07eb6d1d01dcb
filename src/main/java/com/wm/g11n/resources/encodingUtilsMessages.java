/*
 * Exception message texts by key, each starting with its bracketed code; test.exception ends in a
 * space so that text can follow. bundle.locale holds the four-letter word "null", not a null
 * reference.
 */
package com.wm.g11n.resources;

import java.util.ListResourceBundle;

public class encodingUtilsMessages extends ListResourceBundle 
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
