/*
 * Gives the zh_HK locale the same English strings and Dimension as the base JTimeZoneChooserRes
 * table, entry for entry. Since every key is defined here, ResourceBundle stops at this class, and
 * the Chinese text in the zh parent is never shown for this locale.
 */
package com.wm.g11n.resources;

import java.awt.Dimension;

public class JTimeZoneChooserRes_zh_HK extends
                java.util.ListResourceBundle 
{
/**
 * Keys must stay in step with the base table: a key dropped here would be read from the zh parent
 * instead, showing that table's text in place of the English.
 */
static Object[][] contents = 
      {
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
      protected Object[][] getContents() 
      {
	return contents;
      }
}
