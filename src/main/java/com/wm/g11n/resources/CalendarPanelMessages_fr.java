/*
 * Labels, mostly French, and sizes for a calendar panel with time, date and time zone sections;
 * values are Strings, an Integer mnemonic and two Dimension objects.
 */
package com.wm.g11n.resources;

import java.awt.Dimension;
import java.util.ListResourceBundle;

/**
 * Messages Resource
 */
public class CalendarPanelMessages_fr extends ListResourceBundle
{
	protected Object[][] getContents()
	{
		return contents;
	}
	
	
	/**
	 * Holds twelve rows and no icon paths; TZSetButton_Mnemonic is Integer.valueOf('S'), the int
	 * 83, so reading it with getString throws ClassCastException.
	 */
	static Object[][] contents = 	{
		{"Program_Title",		        "Calendar Panel"},
		{"ResourceBundleName",		        "CalendarPanelMessages"},
		{"TimePanel_Title",		        "Heure :"},
		{"DatePanel_Title",		        "Date :"},		
		{"CurrentTZPanel_Title",		"Fuseau horaire actuel :"},	
		{"TZName_pattern",		        "{0} ({1})"},
		{"TZSetButton_Label",		        "Set..."},
		{"TZSetButton_Mnemonic",	        Integer.valueOf('S')},
		{"TZSetButton_ToolTip",			"Selection du fuseau horaire"},
		
		{"TimeZone_Panel_Tip",			"Selection du fuseau horaire"},

		{"dateMaxDimension", 		        new Dimension(500,250)},
		{"dateTimeMaxDimension", 	        new Dimension(500,350)}
		
};
	
}
