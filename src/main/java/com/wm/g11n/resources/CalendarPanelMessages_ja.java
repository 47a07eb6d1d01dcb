/*
 * Japanese labels, image resource paths and panel sizes for a calendar panel with date, time and
 * time zone sections, all served from one static table. Values mix Strings, an Integer mnemonic
 * and Dimension objects, so a caller must use getObject and cast each value to its stored type, or
 * use getString only where the value is a String.
 */
package com.wm.g11n.resources;

import java.awt.Dimension;
import java.util.ListResourceBundle;

/**
 * Messages Resource
 */
public class CalendarPanelMessages_ja extends ListResourceBundle
{
	protected Object[][] getContents()
	{
		return contents;
	}
	
	
	/**
	 * Image values are slash-separated paths under com/wm/g11n/resources/images; each Dimension
	 * gives width then height, so dateMaxDimension is 500 by 250 and dateTimeMaxDimension is 500
	 * by 350, which is 100 taller.
	 */
	static Object[][] contents = 	{
		{"Program_Title",		        "カレンダーパネル"},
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
		{"timeZoneTree.OtherKey", "その他"},


		{"TimePanel_Title",		        "時間の選択"},
		{"DatePanel_Title",		        "日付の選択"},		
		{"TimeZone_Panel_Title",		"タイムゾーン"},
		{"TZName_pattern",		        "{0} ({1})"},
		{"TZSetButton_Label",		    "設定..."},
		{"TZSetButton_Mnemonic",	    Integer.valueOf('S')},
		{"TZSetButton_ToolTip",	    	"タイムゾーンの設定"},
		{"TimeZone_Panel_Tip",	    	"タイムゾーンの設定"},
		{"CurrentTZPanel_Title",	    "現在のタイムゾーン"},
		{"dateMaxDimension", 		        new Dimension(500,250)},
		{"dateTimeMaxDimension", 	        new Dimension(500,350)},
		{"ResourceBundleName",		        "CalendarPanelMessages"}
		
};
	
}
