/*
 * Supplies the region-to-continent table that ULocale loads as its cres bundle. Each key is a
 * two-letter region code as Locale.getCountry returns it, and each value is a continent name from
 * the continents array, or an empty string where none is assigned. ULocale treats any key as a
 * known region, even when its value is empty.
 */
package com.wm.g11n.util;

import java.util.ListResourceBundle;

public class ULocaleContinents extends ListResourceBundle {
  /**
   * Entries in contents refer to these names by index, so reordering this array changes every
   * mapping; index 3 is EUROPE and index 2 is AMERICA.
   */
  private static String [] continents = {
    "ASIA",
    "AFRICA",
    "AMERICA",
    "EUROPE",
    "AUSTRALIA",
    "ANTARCTICA",
    "OTHER",
    "MIDDLE_EAST",
    "OCEANIA",
  };

  /**
   * A code missing from this table makes getString throw MissingResourceException, which ULocale
   * catches as unknown. Entries with an empty string resolve without error but add no continent
   * prefix.
   */
  private static Object[][] contents = {
    {"AE", continents[0]},
    {"AL", continents[3]},
    {"AR", continents[2]},
    {"AT", ""},
    {"AU", continents[4]},
    {"BE", continents[3]},
    {"BG", ""},
    {"BH", ""},
    {"BO", continents[2]},
    {"BR", ""},
    {"BY", ""},
    {"CA", continents[2]},
    {"CH", continents[3]},
    {"CL", ""},
    {"CN", continents[0]},
    {"CO", continents[2]},
    {"CR", ""},
    {"CZ", continents[3]},
    {"DE", continents[3]},
    {"DK", continents[3]},
    {"DO", ""},
    {"DZ", ""},
    {"EC", ""},
    {"EE", ""},
    {"EG", ""},
    {"ES", continents[3]},
    {"FI", continents[3]},
    {"FR", continents[3]},
    {"GB", continents[3]},
    {"GR", continents[3]},
    {"GT", ""},
    {"HK", continents[0]},
    {"HN", ""},
    {"HR", continents[3]},
    {"HU", continents[3]},
    {"IE", continents[3]},
    {"IL", continents[7]},
    {"IN", continents[0]},
    {"IQ", ""},
    {"IS", continents[3]},
    {"IT", continents[3]},
    {"JO", continents[7]},
    {"JP", continents[0]},
    {"KR", continents[0]},
    {"KW", ""},
    {"LB", ""},
    {"LT", continents[3]},
    {"LU", continents[3]},
    {"LV", continents[3]},
    {"LY", ""},
    {"MA", ""},
    {"MK", continents[3]},
    {"MX", continents[2]},
    {"NI", ""},
    {"NL", continents[3]},
    {"NO", continents[3]},
    {"NZ", continents[8]},
    {"OM", ""},
    {"PA", ""},
    {"PE", ""},
    {"PL", ""},
    {"PR", ""},
    {"PT", continents[3]},
    {"PY", ""},
    {"QA", ""},
    {"RO", continents[3]},
    {"RU", continents[3]},
    {"SA", ""},
    {"SD", continents[1]},
    {"SE", ""},
    {"SI", ""},
    {"SK", continents[3]},
    {"SV", continents[2]},
    {"SY", ""},
    {"TH", continents[0]},
    {"TN", ""},
    {"TR", ""},
    {"TW", continents[0]},
    {"UA", continents[3]},
    {"US", continents[2]},
    {"UY", ""},
    {"VE", continents[2]},
    {"YE", ""},
    {"YU", continents[3]},
    {"ZA", continents[1]},
  };
    
  protected 
  Object[][] 
  getContents() { return contents; }
}
