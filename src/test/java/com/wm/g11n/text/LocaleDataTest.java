/*
 * Checks locale helpers. DateUtils is tested on ISO 8601 and GMT texts, locale date patterns and
 * month names. NumberUtils is tested on parsing into the requested boxed type and the error type
 * it reports. AcceptLanguageBean is tested on ordering entries by quality, and ULocale and iso639
 * on code conversions. The fixed Date D serves the round trips.
 */
package com.wm.g11n.text;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.wm.g11n.util.ULocale;
import com.wm.g11n.util.data.iso639;

import java.util.Date;
import java.util.Locale;

import org.junit.Test;

public class LocaleDataTest {
  private static final Date D = new Date(1000000000123L); // 2001-09-09T01:46:40.123Z

  @Test
  public void datesNumbersAndLocales() throws Exception {
    // The date is formatted and parsed back. The parser trims the surrounding spaces.
    assertEquals("2001-09-09T01:46:40.123Z", DateUtils.get8601String(D));
    assertEquals(D, DateUtils.get8601Date(" 2001-09-09T01:46:40.123Z "));
    assertEquals("2001/09/09 01:46:40.123 GMT", DateUtils.getGmtDateString(D));
    assertEquals(D, DateUtils.getGmtDate("2001/09/09 01:46:40.123 GMT"));
    // In the US pattern the zone letter z follows the year directly, the form of texts such as
    // "17/05/2003UTC".
    assertEquals("M/d/yyyyz", DateUtils.calculateDatePattern(Locale.US, false));
    assertEquals(DateUtils.MDY_PATTERN, DateUtils.getYearMonthDayOrder(Locale.US));
    // The lower-case French "mars" gives 3, so months count from 1, unlike Calendar.MARCH, which
    // is 2.
    assertEquals(Integer.valueOf(3), DateUtils.getMonthFromName("mars", Locale.FRANCE));

    // German groups with '.' and uses ',' for decimals, so "-1.234,5" is -1234.5.
    assertEquals(-1234.5, NumberUtils.parse("-1.234,5", Locale.GERMANY, NumberUtils.TYPE_DOUBLE, false).doubleValue(), 0.0);
    assertEquals(Integer.valueOf(1234), NumberUtils.parse("1,234", Locale.US, NumberUtils.TYPE_INTEGER, true));
    assertEquals("1234,5", NumberUtils.formatDouble(Double.valueOf(1234.5), Locale.FRANCE));

    AcceptLanguageBean bean = new AcceptLanguageBean();
    // Entries sort by quality: fr-CA has the default 1.0, de 0.5 and i-klingon 0.2.
    bean.setUserLocale("de;q=0.5, fr-CA, i-klingon;q=0.2");
    assertArrayEquals(new String[] {"fr-CA", "de", "i-klingon"}, bean.getUserLocales());
    Locale[] locales = bean.getLocales();
    assertEquals(Locale.CANADA_FRENCH, locales[0]);
    assertEquals("de", locales[1].getLanguage());
    assertEquals(Locale.ROOT, locales[2]); // a registered tag that names no Java locale
    bean.setUserLocale("de;q=0.7, fr-CH, en;q=0.8, en-US;q=0.5");
    // The qualities here are fr-CH 1.0, en 0.8, de 0.7 and en-US 0.5, giving that order.
    assertArrayEquals(new Locale[] {new Locale("fr", "CH"), Locale.ENGLISH, Locale.GERMAN, Locale.US}, bean.getLocales());

    String uloc = ULocale.getULocale(Locale.CANADA_FRENCH);
    // The ULocale form holds the language tag and a region written continent.country.
    assertEquals("urn:ulocale:pub:lang=fr-CA:region=AMERICA.CA", uloc);
    assertEquals("fr_CA", ULocale.getPosixFromULocale(uloc));
    assertEquals(Locale.CANADA_FRENCH, ULocale.getJavaLocale(uloc));
    iso639 fr = new iso639("fr");
    // The three-letter code for French is "fre", and "deu" maps back to "de".
    assertEquals("fre", fr.getIso3Code());
    assertEquals("French", fr.getEnglish());
    assertEquals("de", new iso639("deu").getIso2Code());
  }

  @Test
  public void numberErrorsKeepTheirType() {
    // Each row is the text, the requested type and the expected error type.
    Object[][] cases = {
        {"12x", Integer.valueOf(NumberUtils.TYPE_INTEGER), Integer.valueOf(gParseException.ILLEGAL_CHARACTER)},
        {"300", Integer.valueOf(NumberUtils.TYPE_BYTE), Integer.valueOf(gParseException.VALUE_OUT_OF_RANGE_ERROR)},
        {"1.5", Integer.valueOf(NumberUtils.TYPE_INTEGER), Integer.valueOf(gParseException.VALUE_OUT_OF_RANGE_ERROR)},
        {"1,,2", Integer.valueOf(NumberUtils.TYPE_INTEGER), Integer.valueOf(gParseException.GROUP_SEPARATOR_ERROR)},
    };
    for (int i = 0; i < cases.length; i++) {
      try {
        NumberUtils.parse((String) cases[i][0], Locale.US, ((Integer) cases[i][1]).intValue(), false);
        fail((String) cases[i][0]);
      } catch (gParseException e) {
        assertEquals((String) cases[i][0], ((Integer) cases[i][2]).intValue(), e.getErrorType());
      }
    }
  }

  @Test
  public void noonTiesAndLongFractionsKeepTheirValues() throws Exception {
    // "12:30" with no marker equals 12:30 PM, and 12:30 AM equals 0:30.
    assertEquals(DateUtils.getDateFromString("5-17-2003 12:30", Locale.US), DateUtils.getDateFromString("5-17-2003 12:30 PM", Locale.US));
    assertEquals(DateUtils.getDateFromString("5-17-2003 0:30", Locale.US), DateUtils.getDateFromString("5-17-2003 12:30 AM", Locale.US));

    AcceptLanguageBean bean = new AcceptLanguageBean();
    bean.setUserLocale("en, de"); // both of quality 1.0: the first is the top choice
    assertEquals("en", bean.getUserLocale());

    // A fraction longer than a double can hold must parse to the same double as the Java literal.
    assertEquals(0.1234567890123456789, NumberUtils.parse("0.1234567890123456789", Locale.US, NumberUtils.TYPE_DOUBLE, false).doubleValue(), 0.0);
  }

  @Test
  public void localizedDateTextParsesToWholeDays() throws Exception {
    // Texts in the form getStringFromDate writes go through the digit-based parse.
    assertEquals(Date.from(java.time.Instant.parse("2003-05-17T00:00:00Z")), DateUtils.getDateFromString("17/05/2003UTC", Locale.FRANCE));
    // Day 31 with month 01 shows the French day-month order is kept, not swapped.
    assertEquals(Date.from(java.time.Instant.parse("2003-01-31T00:00:00Z")), DateUtils.getDateFromString("31/01/2003UTC", Locale.FRANCE));
  }

  @Test
  public void ulocaleKeepsALeadingCharsetAndPutsSpainInEurope() throws Exception {
    // A charset ahead of lang becomes a ".UTF-8" suffix on the POSIX name.
    assertEquals("fr_CA.UTF-8", ULocale.getPosixFromULocale("urn:ulocale:pub:charset=UTF-8:lang=fr-CA:region=AMERICA.CA"));
    assertEquals("urn:ulocale:pub:lang=es-ES:region=EUROPE.ES", ULocale.getULocale(new Locale("es", "ES")));
  }

  @Test
  public void plainNumbersComeBackAsTheTypeAskedFor() throws Exception {
    // Boxed equals also compares classes, so each row checks that the result has the type of the
    // requested TYPE constant.
    assertEquals(Byte.valueOf((byte) 12), NumberUtils.parse("12", Locale.US, NumberUtils.TYPE_BYTE, true));
    assertEquals(Short.valueOf((short) -1234), NumberUtils.parse("-1,234", Locale.US, NumberUtils.TYPE_SHORT, true));
    assertEquals(Integer.valueOf(70000), NumberUtils.parse("70000", Locale.US, NumberUtils.TYPE_INTEGER, false));
    assertEquals(Long.valueOf(5), NumberUtils.parse("5", Locale.US, NumberUtils.TYPE_LONG, true));
    assertEquals(Float.valueOf(1.5f), NumberUtils.parse("1.5", Locale.US, NumberUtils.TYPE_FLOAT, false));
    assertEquals(Double.valueOf(2), NumberUtils.parse("2", Locale.US, NumberUtils.TYPE_DOUBLE, false));
  }
}
