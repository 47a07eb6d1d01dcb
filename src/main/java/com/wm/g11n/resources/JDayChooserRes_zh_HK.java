package com.wm.g11n.resources;

import java.awt.Color;
import java.awt.Dimension;

/**
 * Locale zh_HK picks this class ahead of the zh bundle. Any key missing here would be taken from
 * the zh bundle, its parent.
 */
public class JDayChooserRes_zh_HK extends
                java.util.ListResourceBundle 
{
    /**
     * The values match the zh and ja tables entry for entry, so a change meant for all these
     * locales has to be made in each file.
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
