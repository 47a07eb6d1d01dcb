/*
 * Tests the simple-type coders that convert lexical strings to Java values and back. It covers the
 * sample round trips printed by several main methods, fractional seconds in time and dateTime
 * values, number, hex, base64, string, decimal and QName coding, and the NumberFormatException
 * raised for malformed input. Each coder is built directly, without a registry.
 */
package com.wm.soap.encoding;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.data.MInteger;
import com.wm.soap.coder.ISimpleTypeCoder;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

public class SimpleTypeCodersTest {

  @Test
  public void mainsPrintTheirRoundTrips() throws Exception {
    PrintStream old = System.out;
    PrintStream oldErr = System.err;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true, "UTF-8"));
    // Standard error is discarded and never checked; only the round trips printed on standard
    // output are compared.
    System.setErr(new PrintStream(new ByteArrayOutputStream()));
    try {
      BigDecimalCoder.main(new String[0]);
      BooleanCoder.main(new String[0]);
      DateTimeCoder.main(new String[0]);
      ISO8601DateTimeCoder.main(new String[0]);
      QNameCoder.main(new String[0]);
      VectorCoder.main(new String[0]);
      HashtableCoder.main(new String[0]);
    } finally {
      System.setOut(old);
      System.setErr(oldErr);
    }
    String text = out.toString("UTF-8");
    // Every digit is kept, with no rounding and no exponent.
    assertTrue(text, text.contains("7856767634.873487348734\t decodes to:   7856767634.873487348734"));
    // Single-digit month, day and offset are accepted and written back padded to two digits.
    assertTrue(text, text.contains("1850-10-4T12:12:12-7:00\t round trips to 1850-10-04T12:12:12-07:00"));
    // A date with no time is written as dateTime at midnight.
    assertTrue(text, text.contains("2000-12-31\t round trips to 2000-12-31T00:00:00"));
    // The trailing field is not read as milliseconds, so the time is written back with .000.
    assertTrue(text, text.contains("2001-08-13:12:13:09:99\t round trips to 2001-08-13T12:13:09.000"));
    // The whole map text is matched, so the check relies on Hashtable's iteration order for these
    // three keys.
    assertTrue(text, text.contains("Ending with {now is the time=for all good men, onetwentythree=123, foo=bar}"));
  }

  @Test
  public void fractionalSecondsAreFractionsOfASecond() {
    TimeCoder tc = new TimeCoder();
    // .5 is read as half a second, 500 ms, not 5 ms.
    assertEquals(500, ((GregorianCalendar) tc.decode("02:03:04.5")).get(Calendar.MILLISECOND));
    GregorianCalendar cal = new GregorianCalendar(1899, 11, 30, 2, 3, 4);
    cal.set(Calendar.MILLISECOND, 5);
    // 5 ms is written as .005, keeping its place value, and only the time of day appears in the
    // output.
    assertEquals("02:03:04.005", tc.encode(cal));
    // getTime() % 1000 is the millisecond part of the instant, which must be 500 here.
    assertEquals(500, ((Date) new ISO8601DateTimeCoder().decode("2001-06-04T11:44:16.5")).getTime() % 1000);
  }

  @Test
  public void numberAndBinaryCodersRoundTrip() {
    // Surrounding whitespace is trimmed before the number is parsed.
    assertEquals(new Integer(42), new IntegerCoder().decode(" 42 "));
    // Encoding accepts an MInteger as well as an Integer.
    assertEquals("7", new IntegerCoder().encode(new MInteger(7)));
    // 4294967295 is beyond int but fits a Long.
    assertEquals(new Long(4294967295L), new LongCoder().decode("4294967295"));
    // 255 is beyond byte but fits a Short.
    assertEquals(new Short((short) 255), new ShortCoder().decode("255"));
    // -128 is the smallest Byte and is accepted.
    assertEquals(new Byte((byte) -128), new ByteCoder().decode("-128"));
    HexBinaryCoder hex = new HexBinaryCoder();
    // Hex decoding accepts upper and lower case digits, two digits per byte.
    assertArrayEquals(new byte[] { 0x0a, (byte) 0xff }, (byte[]) hex.decode("0aFF"));
    // Encoding always writes upper case.
    assertEquals("0AFF", hex.encode(new byte[] { 0x0a, (byte) 0xff }));
    byte[] binary = { (byte) 0xc3, 0, (byte) 0x80, 0x41 };
    Base64Coder base64 = new Base64Coder();
    assertArrayEquals(binary, (byte[]) base64.decode(base64.encode(binary)));
    assertEquals("a &lt;b&gt; &amp; c", new StringCoder().encode("a <b> & c"));
    // createArray with dimensions {2} returns an Integer[] of length 2.
    assertEquals(2, ((Integer[]) new IntegerCoder().createArray(new int[] { 2 })).length);
  }

  @Test
  public void invalidLexicalValuesAreRefused() {
    // Each pair is a coder and an input it must refuse: letters inside a number, 300 for a byte,
    // an empty string, a fraction for a long, an odd count of hex digits, non-hex characters, a
    // decimal point for a big integer, and a word for a double.
    Object[][] cases = { { new IntegerCoder(), "4x2" }, { new ByteCoder(), "300" }, { new ShortCoder(), "" },
        { new LongCoder(), "1.5" }, { new HexBinaryCoder(), "abc" }, { new HexBinaryCoder(), "zz" },
        { new BigIntegerCoder(), "12.0" }, { new DoubleCoder(), "ten" } };
    for (int i = 0; i < cases.length; i++) {
      try {
        ((ISimpleTypeCoder) cases[i][0]).decode((String) cases[i][1]);
        // fail throws an AssertionError, which is not a NumberFormatException, so it escapes the
        // catch and reports the coder and the input.
        fail(cases[i][0].getClass().getName() + " took " + cases[i][1]);
      } catch (NumberFormatException expected) {
      }
    }
  }

  @Test
  public void decimalsAndQNamesEncodeToTheirLexicalForms() {
    // BigDecimal.toString would give 1E-7 here; the coder writes plain decimal notation instead.
    assertEquals("0.0000001", new BigDecimalCoder().encode(new java.math.BigDecimal("0.0000001")));
    QNameCoder qnames = new QNameCoder();
    com.wm.util.QName q = com.wm.util.QName.create("http://example.org/ns", "local");
    // Encoding and then decoding yields an equal QName, with its namespace intact.
    assertEquals(q, qnames.decode(qnames.encode(q)));
  }
}
