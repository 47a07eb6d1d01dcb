/*
 * Simplified Chinese version of the calendar panel table, with the same 24 keys as the Japanese
 * one: titles, a time zone button label, tooltip and mnemonic, image paths and two panel sizes.
 */
package com.wm.g11n.resources;

import java.awt.Dimension;
import java.util.ListResourceBundle;

/**
 * Messages Resource
 */
public class CalendarPanelMessages_zh extends ListResourceBundle
{
	protected Object[][] getContents()
	{
		return contents;
	}
	
	
	/**
	 * TZName_pattern "{0} ({1})" puts its second argument in parentheses after the first, so the
	 * arguments A and B give "A (B)"; the mnemonic is the Integer 83 from 'S', so a getString
	 * lookup on it throws ClassCastException.
	 */
	static Object[][] contents = 	{
		{"Program_Title",		        "日历面板"},
		{"std_world_icon", "com/wm/g11n/resources/images/World.gif"},
		{"std_calendar_icon", "com/wm/g11n/resources/images/tn16.Date-Time-a.jpg"},
	    {"std_edit_icon","com/wm/g11n/resources/images/table_editrow.gif"},
		{"std_datetime_icon","com/wm/g11n/resources/images/obj_date_time.gif"},
		{"std_plus_icon","com/wm/g11n/resources/images/tree_plus.gif"},
		{"std_minus_icon","com/wm/g11n/resources/images/tree_minus.gif"},
		{"std_back_icon","com/wm/g11n/resources/images/16.back-a.gif"},
		{"std_forward_icon","com/wm/g11n/resources/images/16.forward-a.gif"},
		{"std_timezone_group_icon","com/wm/g11n/resources/images/ns_widl.gif"},
		{"std_todo_icon","com/wm/g11n/resources/images/16.To do list-a.gif"},
		{"timeZoneTree.OtherKey", "其他"},

		{"TimePanel_Title",		        "选择时间"},
		{"DatePanel_Title",		        "选择日期"},		
		{"TimeZone_Panel_Title",		"时区"},
		{"TZName_pattern",		        "{0} ({1})"},
		{"TZSetButton_Label",		    "设定..."},
		{"TZSetButton_Mnemonic",	    Integer.valueOf('S')},
		{"TZSetButton_ToolTip",	    	"请设定时区。"},
		{"TimeZone_Panel_Tip",	    	"请设定时区。"},
		{"CurrentTZPanel_Title",	    "当前时区"},
		{"dateMaxDimension", 		        new Dimension(500,250)},
		{"dateTimeMaxDimension", 	        new Dimension(500,350)},
		{"ResourceBundleName",		        "CalendarPanelMessages"}
		
};
}
