/*
 * Holds the default English strings for a time zone chooser, plus a Dimension under
 * maxDateDimension and several brace patterns; given the arguments "+05" and "30",
 * GMTOffsetPattern reads GMT+05:30. As the base of the JTimeZoneChooserRes family, it answers any
 * key that a locale table leaves out.
 */
package com.wm.g11n.resources;

import java.awt.Dimension;

public class JTimeZoneChooserRes extends 
                                 java.util.ListResourceBundle
{
    static Object[][] contents = {
      { "TimeZomePanel_Title", "Time Zone:"}
    , { "DisplayNamePattern",  "({0})"}
    , { "TimeZonePattern",  "[{0}] {1} {2}"}
    , { "DialogTitle",  "Select Time Zone"}
    , { "ChangeButton", "..." }
    , { "GMTOffsetPattern", "GMT{0}:{1}" }
    , { "TimeZoneInfoTitle", "Current time zone"}
    , { "TimeZoneSelectionTitle", "Select time zone:"}
    , { "TimeZoneInfoPanelTitle", "Current Time Zone Info:"}
    , { "TimeZoneIDLabel", "Time Zone ID" }
    , { "TimeZoneNameLabel", "Short Java Name" }
    , { "TimeZoneLongNameLabel", "Long Java Name" }
    , { "TimeZoneOffsetLabel", "GMT Offset" }
    , { "TimeZoneDayLightLabel", "Uses daylight saving time"}
    , { "maxDateDimension", new Dimension( 550, 275 ) }
    , { "UpdateDateTime_CheckBox", "Modify time to match selection?" }  
    , { "styleByID_label", "ID" }
    , { "ListTZBy", "Group time zones by: " }
    , { "styleByOffset_label", "GMT Offset" }
    , { "tzcombo_pattern", "{0} ({1})" }
    , { "Yes", "yes" }
    , { "No", "no" }
    , { "plus", "+" }
    , { "minus", "-" }
    };
    /**
     * ListResourceBundle calls this once, on the first lookup, and copies the pairs into a map, so
     * later edits to the array itself are not seen.
     */
    protected Object[][] getContents() {
      return contents;
    }
}
