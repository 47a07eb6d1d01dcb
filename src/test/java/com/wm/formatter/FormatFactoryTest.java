/*
 * Checks that FormatFactory.getFormatterInstance, with Locale.US, gives formatters whose output
 * matches fixed texts for each format type. It also checks that three of those types throw
 * ParseException for a plain Object, and that FORMAT_TYPE_UNKNOWN is refused.
 */
package com.wm.formatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.ParseException;
import java.util.Locale;

import org.junit.Test;

public class FormatFactoryTest {

  /**
   * This helper builds a new US formatter for each call.
   */
  static String format(int type, Object value) throws Exception {
    return FormatFactory.getFormatterInstance(type, Locale.US).format(value);
  }

  @Test
  public void formatsEachType() throws Exception {
    assertEquals("0x0A", format(FormatFactory.FORMAT_TYPE_BYTE, new Byte((byte) 10)));
    assertEquals("c", format(FormatFactory.FORMAT_TYPE_CHARACTER, new Character('c')));
    assertEquals("text", format(FormatFactory.FORMAT_TYPE_STRING, "text"));
    assertEquals("2.0", format(FormatFactory.FORMAT_TYPE_DOUBLE, new Double(2.0)));
    assertEquals("1234567", format(FormatFactory.FORMAT_TYPE_INTEGER, new Integer(1234567)));
    // The LONG formatter takes a Double. -3.9 becomes "-3", cut toward zero rather than rounded.
    assertEquals("-3", format(FormatFactory.FORMAT_TYPE_LONG, new Double(-3.9)));
    assertEquals("true", format(FormatFactory.FORMAT_TYPE_BOOLEAN, Boolean.TRUE));
    // The BOOLEAN formatter accepts the String "false" as well as a Boolean.
    assertEquals("false", format(FormatFactory.FORMAT_TYPE_BOOLEAN, "false"));
    String time = format(FormatFactory.FORMAT_TYPE_TIME, new java.util.Date(61234L));
    // The hour text depends on the default zone, so only the seconds part is checked. 61234 ms
    // after the epoch is second 01, millisecond 234, in any zone offset by whole minutes.
    assertTrue(time, time.contains(":01.234 "));
    int[] wrong = { FormatFactory.FORMAT_TYPE_STRING, FormatFactory.FORMAT_TYPE_BOOLEAN, FormatFactory.FORMAT_TYPE_INTEGER };
    for (int i = 0; i < wrong.length; i++) {
      try {
        // A plain Object cannot be formatted as a string, boolean or integer, so each type must
        // throw ParseException.
        format(wrong[i], new Object());
        fail(String.valueOf(wrong[i]));
      } catch (ParseException expected) {
      }
    }
    try {
      // This uses the overload without a locale.
      FormatFactory.getFormatterInstance(FormatFactory.FORMAT_TYPE_UNKNOWN);
      fail("unknown type");
    } catch (Exception expected) {
    }
  }
}
