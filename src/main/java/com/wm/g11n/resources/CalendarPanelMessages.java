/*
 * Resource bundle of the calendar panels: window and panel titles, icon resource paths, the time
 * zone button's label, mnemonic and tooltip, and the largest sizes of the date and date-time
 * panels. Some values are not strings, so the Integer and Dimension entries must be read with
 * getObject rather than getString.
 */
package com.wm.g11n.resources;

import java.awt.Dimension;
import java.util.ListResourceBundle;

/**
 * Messages Resource
 */
public class CalendarPanelMessages extends ListResourceBundle
{
	protected Object[][] getContents()
	{
		return contents;
	}

	/**
	 * TimeZoneTree uses timeZoneTree.OtherKey as the group label for zone IDs without a region.
	 * TZSetButton_Mnemonic is the character code of 'S' as an Integer. Each Dimension gives the
	 * width first, then the height: for example 500 wide and 250 high for dateMaxDimension.
	 */
	static Object[][] contents = 	{
		{"Program_Title",		        "Calendar Panel"},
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
		{"timeZoneTree.OtherKey", "Misc."},
		{"TimePanel_Title",		        "Select Time"},
		{"DatePanel_Title",		        "Select Date"},
		{"TimeZone_Panel_Title",		"Time Zone"},
		{"TZName_pattern",		        "{0} ({1})"},
		{"TZSetButton_Label",		    "Set..."},
		{"TZSetButton_Mnemonic",	    Integer.valueOf('S')},
		{"TZSetButton_ToolTip",	    	"Set the time zone."},
		{"TimeZone_Panel_Tip",	    	"Set the time zone."},
		{"CurrentTZPanel_Title",	    "Current Time Zone"},
		{"dateMaxDimension", 		        new Dimension(500,250)},
		{"dateTimeMaxDimension", 	        new Dimension(500,350)},
		{"ResourceBundleName",		        "CalendarPanelMessages"}
};
}
