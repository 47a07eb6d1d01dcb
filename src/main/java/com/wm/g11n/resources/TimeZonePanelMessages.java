/*
 * Holds six keys that JTimeZoneChooserRes also defines, with the same English values, as a
 * separate bundle under its own base name.
 */
package com.wm.g11n.resources;

public class TimeZonePanelMessages extends java.util.ListResourceBundle
{
    static Object[][] contents = {
      { "TimeZomePanel_Title", "Time Zone:"}
    , { "DisplayNamePattern",  "({0})"}
    , { "TimeZonePattern",  "[{0}] {1} {2}"}
    , { "DialogTitle",  "Select Time Zone"}
    , { "ChangeButton", "..." }
    , { "GMTOffsetPattern", "GMT{0}:{1}" }

    };
    protected Object[][] getContents() { return contents; }
}
