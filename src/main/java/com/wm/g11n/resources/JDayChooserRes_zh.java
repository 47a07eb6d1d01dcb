package com.wm.g11n.resources;

import java.awt.Color;
import java.awt.Dimension;

/**
 * Chinese locales with no more specific class use this one. The zh_HK and zh_TW classes are
 * searched first and reach this one only for keys they lack.
 */
public class JDayChooserRes_zh extends
                java.util.ListResourceBundle 
{
    /**
     * Keys are case-sensitive, so a respelled key is simply not found. PreferredPanelSize is 300
     * pixels wide and 200 pixels high.
     */
    static Object[][] contents = 
    {

        { "HighlightedDays",            "17"  }, // days which should be highlighted
        
        { "WeekEndDayNameFontColor",    Color.red  }, // font color of weekend day names
        { "WeekDaysDayNameFontColor",   Color.blue }, // font color of weekday day names
        { "WeekEndDayNameBckgColor",    Color.gray }, // background color of weekend day names
        { "WeekDaysDayNameBckgColor",   Color.gray }, // background color of weekday day names
        { "SelectedBckgColor",          Color.gray }, // background color of current selected day
        { "SelectedFontColor",          Color.blue }, // font color of current selected day
        { "OrigSelectedBckgColor",      Color.white }, // background color of originally selected day
        { "OrigSelectedFontColor",      Color.blue  }, // font color of originally selected day
        { "WeekDaysBckgColor",          Color.white }, // background color of weekday days 
        { "WeekEndBckgColor",           new Color(200,255,200) }, // background color of weekend days
        { "WeekDaysFontColor",          Color.black }, // font color of weekday days
        { "WeekEndFontColor",           Color.black }, // font color of weekend days
        { "PreferredPanelSize",         new Dimension(300, 200) }, // default size of panel.
        
        { "Resource",                   "JDayChooserRes" } // resource id.
        
    };
    protected Object[][] getContents() {
        return contents;
    }
    
}
