/*
 * Supplies a time panel title and two brace patterns; given the arguments A, B and C,
 * TimeZoneNamePattern reads [A]B(C).
 */
package com.wm.g11n.resources;

public class TimePanelMessages extends java.util.ListResourceBundle
{
    static Object[][] contents = {
        
     { "TimePanel_Title", "Select time:"}
    ,{ "GMT_offset_pattern", "GMT{0}:{1}" }
    ,{ "TimeZoneNamePattern", "[{0}]{1}({2})" }
    };
    protected Object[][] getContents() { return contents; }
}
