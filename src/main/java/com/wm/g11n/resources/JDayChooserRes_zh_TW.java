package com.wm.g11n.resources;

import java.awt.Color;
import java.awt.Dimension;

/**
 * Locale zh_TW picks this class ahead of the zh bundle, which serves as its parent for any key
 * missing here.
 */
public class JDayChooserRes_zh_TW extends
                java.util.ListResourceBundle 
{
    /**
     * HighlightedDays is a String, not a number, so read it with getString. Color.gray is RGB 128,
     * 128, 128 and Color.red is 255, 0, 0.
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
    /**
     * The library reads this array once, on first lookup, into a map.
     */
    protected Object[][] getContents() {
        return contents;
    }
    
}
