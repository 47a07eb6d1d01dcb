/*
 * Supplies French text for only 17 of the 24 keys in the base time zone chooser table. Keys absent
 * here, such as TimeZoneLongNameLabel, maxDateDimension, ListTZBy and tzcombo_pattern, are found
 * by ResourceBundle through the parent chain in the base JTimeZoneChooserRes table.
 * TimeZoneOffsetLabel keeps the English wording.
 */
package com.wm.g11n.resources;

public class JTimeZoneChooserRes_fr extends java.util.ListResourceBundle
{
    static Object[][] contents = {
      { "TimeZomePanel_Title", "Fuseau horaire:"}
    , { "DisplayNamePattern",  "({0})"}
    , { "TimeZonePattern",  "[{0}] {1} {2}"}
    , { "DialogTitle",  "Sélection du fuseau horaire"}
    , { "ChangeButton", "..." }
    , { "GMTOffsetPattern", "GMT{0}:{1}" }
    , { "TimeZoneInfoTitle", "fuseau horaire selectionné:"}
    , { "TimeZoneSelectionTitle", "Sélection du fuseau horaire :"}
    , { "TimeZoneInfoPanelTitle", "Informations sur le fuseau horaire actuel :"}
    , { "TimeZoneIDLabel", "Identificateur" }
    , { "TimeZoneNameLabel", "Nom" }
    , { "TimeZoneOffsetLabel", "GMT Offset" }
    , { "TimeZoneDayLightLabel", "Utilise l'heure d'été"}
    , { "Yes", "oui" }
    , { "No", "non" }
    , { "plus", "+" }
    , { "minus", "-" }
    };
    protected Object[][] getContents() {
      return contents;
    }
}
