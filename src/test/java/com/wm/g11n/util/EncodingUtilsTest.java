/*
 * Checks the static helpers of encodingUtils against exact expected strings: byte-length-limited
 * encoding, line-end conversion in both directions, escaping text to ASCII and back, and writing
 * and reading files in a named charset. Each test is independent except for the shared temporary
 * folder, which JUnit empties after each one.
 */
package com.wm.g11n.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EncodingUtilsTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void convertsBytesLineEndsEscapesAndFiles() throws Exception {
    // "a" plus five fullwidth characters of two bytes each in Shift_JIS
    String s = "a\uff10\uff11\uff42\uff43\uff44";
    // Nine bytes hold "a" (1 byte) plus four fullwidth characters (4 × 2 = 8), so the fifth
    // character is dropped whole.
    assertEquals("a\uff10\uff11\uff42\uff43", new String(encodingUtils.getBytesFixedLen(s, "SJIS", 9), "SJIS"));
    // With 8 bytes, "a" plus three fullwidth characters uses 7. The fourth would need 9, so it is
    // left out and one space pads the result back to exactly 8 bytes.
    assertEquals("a\uff10\uff11\uff42 ", new String(encodingUtils.getBytesFixedLen(s, "SJIS", 8), "SJIS"));

    byte[] unix = "one\ntwo\r3\n".getBytes("ISO-8859-1");
    // Only a lone "\n" becomes "\r\n"; the lone "\r" after "two" is left as it is, which is why
    // dos2unix can restore the original bytes exactly.
    byte[] dos = encodingUtils.unix2dos(unix);
    assertEquals("one\r\ntwo\r3\r\n", new String(dos, "ISO-8859-1"));
    assertArrayEquals(unix, encodingUtils.dos2unix(dos));

    String text = "<moo> \u20acA\u0300\uff10</moo>";
    String ascii = encodingUtils.native2ascii(text);
    // Every non-ASCII UTF-16 unit becomes its own escape with uppercase hex digits, and the
    // combining U+0300 is escaped as is rather than merged with the "A". ASCII such as "<" and the
    // space passes through unchanged.
    assertEquals("<moo> \\u20ACA\\u0300\\uFF10</moo>", ascii);
    assertTrue(encodingUtils.isAsciiOnly(ascii));
    assertEquals(text, encodingUtils.ascii2native(ascii));

    String file = new File(tmp.getRoot(), "foofile").getPath();
    encodingUtils.writeFile(file, text, "UTF-16BE");
    // The file is written and read back in the same charset, so the text must survive the round
    // trip unchanged.
    assertEquals(text, encodingUtils.readFile(file, "UTF-16BE"));
    // A file that does not exist gives null instead of an exception.
    assertNull(encodingUtils.readFile(file + ".none", "UTF-8"));
  }

  @Test
  public void unwritableFileGivesItsMessage() {
    try {
      // Passing the temporary folder itself as the file path makes the write fail. The resulting
      // IOException message must begin with the bracketed code.
      encodingUtils.writeFile(tmp.getRoot().getPath(), "x", "UTF-8"); // a folder
      fail();
    } catch (IOException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("[GBL.002.0000]"));
    }
  }

  /**
   * A one-byte limit cannot hold the two-byte fullwidth digit, so nothing is encoded and the
   * result is a single space of padding.
   */
  @Test
  public void keepsTheFixedLengthAndLoneCarriageReturns() throws Exception {
    // the first character alone is longer than the length asked for
    assertEquals(" ", new String(encodingUtils.getBytesFixedLen("\uff10", "SJIS", 1), "SJIS"));
    byte[] dos = "a\r\rb\r\n".getBytes("ISO-8859-1");
    // dos2unix only collapses "\r" that is directly followed by "\n". The two carriage returns
    // before "b" stay, and only the final pair becomes "\n".
    assertEquals("a\r\rb\n", new String(encodingUtils.dos2unix(dos), "ISO-8859-1"));
  }

  @Test
  public void forwardSlashesAreNotEscapes() throws Exception {
    // Only a backslash followed by "u" starts an escape. A slash followed by "u1234" in a path or
    // URL must pass through untouched.
    assertEquals("/usr/lib and http://host/u1234", encodingUtils.ascii2native("/usr/lib and http://host/u1234"));
    assertEquals("\u00e9 /u00e9", encodingUtils.ascii2native("\\u00e9 /u00e9"));
  }

  @Test
  public void dos2unixKeepsACarriageReturnAtTheEnd() throws Exception {
    // A "\r" at the very end has no following byte, so it is kept rather than dropped or read past
    // the array.
    assertEquals("one\ntwo\r", new String(encodingUtils.dos2unix("one\r\ntwo\r".getBytes("ISO-8859-1")), "ISO-8859-1"));
  }
}
