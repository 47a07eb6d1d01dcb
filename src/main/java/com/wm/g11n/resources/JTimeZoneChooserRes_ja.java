/*
 * Supplies Japanese text for all 24 keys of the base time zone chooser table, written as Unicode
 * escapes that javac turns into characters whatever the source file's encoding. The patterns and
 * the ChangeButton, styleByID_label, plus and minus values match the base. Because every key is
 * present, lookups for this locale never fall back to the base table.
 */
package com.wm.g11n.resources;

import java.awt.Dimension;

public class JTimeZoneChooserRes_ja extends
                java.util.ListResourceBundle 
{
/**
 * The ListTZBy value is joined at compile time from the escaped text and three one-space strings,
 * so it ends in three spaces where the base ends in one. Every lookup of maxDateDimension returns
 * this one Dimension, so changing it in place changes it for all later callers.
 */
static Object[][] contents = 
      {
      { "TimeZomePanel_Title", "\u30BF\u30A4\u30E0\u30BE\u30FC\u30F3"}
      , { "DisplayNamePattern",  "({0})"}
      , { "TimeZonePattern",  "[{0}] {1} {2}"}
      , { "DialogTitle",  "\u30BF\u30A4\u30E0\u30BE\u30FC\u30F3\u306E\u9078\u629E"}
      , { "ChangeButton", "..." }
      , { "GMTOffsetPattern", "GMT{0}:{1}" }
      , { "TimeZoneInfoTitle", "\u73FE\u5728\u306E\u30BF\u30A4\u30E0\u30BE\u30FC\u30F3"}
      , { "TimeZoneSelectionTitle", "\u30BF\u30A4\u30E0\u30BE\u30FC\u30F3\u306E\u9078\u629E"}
      , { "TimeZoneInfoPanelTitle", "\u73FE\u5728\u306E\u30BF\u30A4\u30E0\u30BE\u30FC\u30F3\u60C5\u5831"}
      , { "TimeZoneIDLabel", "\u30BF\u30A4\u30E0\u30BE\u30FC\u30F3 ID" }
      , { "TimeZoneNameLabel", "Java \u3067\u306E\u77ED\u7E2E\u540D\u79F0" }
      , { "TimeZoneLongNameLabel", "Java \u3067\u306E\u6B63\u5F0F\u540D\u79F0" }
      , { "TimeZoneOffsetLabel", "GMT \u30AA\u30D5\u30BB\u30C3\u30C8" }
      , { "TimeZoneDayLightLabel", "\u590F\u6642\u9593\u5236\u5EA6\u3092\u4F7F\u7528\u3059\u308B"}
      , { "maxDateDimension", new Dimension( 550, 275 ) }
      , { "UpdateDateTime_CheckBox", "\u9078\u629E\u3057\u305F\u30BF\u30A4\u30E0\u30BE\u30FC\u30F3\u306B\u4E00\u81F4\u3059\u308B\u3088\u3046\u306B\u6642\u9593\u3092\u66F4\u65b0\u3059\u308B" }  
      , { "styleByID_label", "ID" }
      , { "ListTZBy", "\u30BF\u30A4\u30E0\u30BE\u30FC\u30F3\u306E\u5206\u985E" + " " + " " + " " }
      , { "styleByOffset_label", "GMT \u30AA\u30D5\u30BB\u30C3\u30C8" }
      , { "tzcombo_pattern", "{0} ({1})" }
      , { "Yes", "\u306F\u3044" }
      , { "No", "\u3044\u3044\u3048" }
      , { "plus", "+" }
      , { "minus", "-" }
      };
      protected Object[][] getContents() {
	return contents;
      }
}
