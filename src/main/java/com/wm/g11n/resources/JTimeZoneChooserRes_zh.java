/*
 * Supplies Chinese text for all 24 keys of the base time zone chooser table, as Unicode escapes,
 * with the patterns, ChangeButton, ID, plus and minus values kept as in the base.
 * ResourceBundle.getBundle makes this the parent of the zh_HK and zh_TW tables, but both define
 * every key themselves. Only a zh locale with no closer table of its own therefore shows this
 * text.
 */
package com.wm.g11n.resources;

import java.awt.Dimension;

public class JTimeZoneChooserRes_zh extends
                java.util.ListResourceBundle 
{
/**
 * Every value except maxDateDimension is a String, and getContents hands back this static array
 * itself, so every instance of the class reads the same table.
 */
static Object[][] contents = 
      {
        {  "TimeZomePanel_Title", "\u65F6\u533A\uFF1A"}
      , {"DisplayNamePattern",  "({0})"}
      , { "TimeZonePattern",  "[{0}] {1} {2}"}
      , { "DialogTitle",  "\u9009\u62E9\u65F6\u533A"}
      , { "ChangeButton", "..."}
      , { "GMTOffsetPattern", "GMT{0}:{1}" }
      , {"TimeZoneInfoTitle", "\u5F53\u524D\u65F6\u533A"}
      , { "TimeZoneSelectionTitle", "\u9009\u62E9\u65F6\u533A\uFF1A"}
      , { "TimeZoneInfoPanelTitle", "\u5F53\u524D\u65F6\u533A\u4FE1\u606F\uFF1A"}
      , { "TimeZoneIDLabel", "\u65F6\u533A ID" }
      , { "TimeZoneNameLabel", "\u77ED\u7684 Java \u540D" }
      , { "TimeZoneLongNameLabel", "\u957F\u7684 Java \u540D" }
      , { "TimeZoneOffsetLabel", "GMT \u504F\u79FB" }
      , { "TimeZoneDayLightLabel", "\u4F7F\u7528\u590F\u65F6\u5236"}
      , { "maxDateDimension", new Dimension( 550, 275 ) }
      , { "UpdateDateTime_CheckBox", "\u4FEE\u6539\u65F6\u95F4\u4EE5\u914D\u5408\u9009\u62E9" }
      , { "styleByID_label", "ID" }
      , { "ListTZBy", "\u7EC4\u5408\u65F6\u533A\u6309\uFF1A" }
      , { "styleByOffset_label", "GMT \u504F\u79FB" }
      , { "tzcombo_pattern", "{0} ({1})" }
      , { "Yes", "\u662F" }
      , { "No", "\u5426" }
      , { "plus", "+" }
      , { "minus", "-" }
    };
    protected Object[][] getContents() {
      return contents;
    }
}
