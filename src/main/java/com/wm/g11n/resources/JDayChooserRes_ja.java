package com.wm.g11n.resources;

import java.awt.Color;
import java.awt.Dimension;

/**
 * ResourceBundle.getBundle finds this class for Japanese locales only by its exact name, the base
 * name plus "_ja". The class must stay public with a no-argument constructor.
 */
public class JDayChooserRes_ja extends
                java.util.ListResourceBundle 
{
    /**
     * Color and Dimension values need getObject and a cast, because getString on them throws
     * ClassCastException. WeekEndBckgColor is RGB 200, 255, 200.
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
