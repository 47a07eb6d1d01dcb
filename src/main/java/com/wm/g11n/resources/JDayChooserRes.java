/*
 * Base bundle of display settings looked up by key, holding Color, Dimension and String values, so
 * each value is fetched with getObject and cast to its stored type.
 */
package com.wm.g11n.resources;

import java.awt.Color;
import java.awt.Dimension;
import java.util.ListResourceBundle;

/**
* Colors, sizes and highlighted days for the day chooser.
*/
public class JDayChooserRes extends ListResourceBundle
{
	protected Object[][] getContents()
	{	return contents;
	}
	/**
	 * WeekEndBckgColor is RGB 200,255,200, a pale green; HighlightedDays holds the String "17",
	 * not a number; the trailing comma after the last row is legal Java.
	 */
	static Object[][] contents = {
		{"HighlightedDays","17"},
		{"WeekEndDayNameFontColor",Color.red},
		{"WeekDaysDayNameFontColor",Color.blue},
		{"WeekEndDayNameBckgColor",Color.gray},
		{"WeekDaysDayNameBckgColor",Color.gray},
		{"SelectedBckgColor",Color.gray},
		{"SelectedFontColor",Color.blue},	
		{"OrigSelectedBckgColor",Color.white},	
		{"OrigSelectedFontColor",Color.blue},	
		{"WeekDaysBckgColor",Color.white},
		{"WeekEndBckgColor",new Color(200,255,200)},
		{"WeekDaysFontColor",Color.black},	
		{"WeekEndFontColor",Color.black},	
		{"PreferredPanelSize",new Dimension(300,200)},
		{"Resource","JDayChooserRes"},
};
}
