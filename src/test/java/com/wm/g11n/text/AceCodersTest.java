/*
 * Round-trips four labels through every ACECoder type from PUNYCODE_TYPE to LACE_TYPE and through
 * wmPunycode, wmACE and wmACE2. The labels are Latin with an umlaut, CJK plus ASCII, pure ASCII,
 * and one with a supplementary character. It also checks fixed Punycode outputs, Java mode and the
 * message prefixes of undecodable labels. wmPunycode writes '_' where the ACECoder Punycode output
 * writes '-'.
 */
package com.wm.g11n.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.ParseException;

import org.junit.Test;

public class AceCodersTest {
  private static final String[] LABELS = {"b\u00fccher", "\u4e2d\u6587abc", "abc", "\ud83d\ude00x"};

  @Test
  public void everyCoderRoundTripsLabels() throws Exception {
    assertEquals("bcher-iib", ACECoder.getInstance(ACECoder.PUNYCODE_TYPE).encode("b\u00fccher"));
    // The loop counts on the type constants being consecutive ints from PUNYCODE_TYPE to
    // LACE_TYPE.
    for (int type = ACECoder.PUNYCODE_TYPE; type <= ACECoder.LACE_TYPE; type++) {
      ACECoder coder = ACECoder.getInstance(type);
      for (int i = 0; i < LABELS.length; i++)
        assertEquals(coder.getDisplayName(), LABELS[i], coder.decode(coder.encode(LABELS[i])));
    }
    wmPunycode.selfTest(42);
    assertEquals("bcher_iib", wmPunycode.encode("b\u00fccher"));
    for (int i = 0; i < LABELS.length; i++) {
      assertEquals(LABELS[i], wmPunycode.decode(wmPunycode.encode(LABELS[i])));
      // wmACE is given the label padded with spaces, and decoding must return it without them.
      assertEquals(LABELS[i], new wmACE().decode(new wmACE().encode(" " + LABELS[i] + " ")));
      // Each wmACE and wmACE2 call uses a fresh instance, so encoding and decoding share no
      // object.
      assertEquals(LABELS[i], new wmACE2().decode(new wmACE2().encode(LABELS[i])));
    }
  }

  @Test
  public void supplementaryAndSingleCharacterLabelsRoundTrip() throws Exception {
    // two supplementary characters, U+10061 (low 16 bits 'a'), one character, and a run of 130
    // characters sharing one high byte
    String[] labels = {"\ud83d\ude00\ud83d\ude00", "\ud800\udc61b", "\u00fc", "\u00fc".repeat(130)};
    for (int type = ACECoder.PUNYCODE_TYPE; type <= ACECoder.LACE_TYPE; type++) {
      ACECoder coder = ACECoder.getInstance(type);
      for (int i = 0; i < labels.length; i++)
        assertEquals(coder.getDisplayName(), labels[i], coder.decode(coder.encode(labels[i])));
    }
    for (int i = 0; i < labels.length; i++)
      assertEquals(labels[i], wmPunycode.decode(wmPunycode.encode(labels[i])));
  }

  @Test
  public void punycodeJavaModeUsesSignatureAndUnderscore() throws Exception {
    ACECoder coder = ACECoder.getInstance(ACECoder.PUNYCODE_TYPE);
    coder.setJavaMode(true);
    String encoded = coder.encode("b\u00fccher");
    // Java mode adds the signature "pq__" in front of the underscore form "bcher_iib".
    assertEquals("pq__bcher_iib", encoded);
    assertEquals("b\u00fccher", coder.decode(encoded));
    // without the signature the text is not an encoded label
    assertEquals("bcher_iib", coder.decode("bcher_iib"));
  }

  @Test
  public void undecodableLabelsGiveTheirMessages() {
    // Each case pairs an input with the start of its expected message. Only the prefix is
    // compared.
    String[][] cases = {{"abc-{", "[GLX.001.0002]"}, {"abc-9", "[GLX.001.0001]"}, {"abc-99999999999", "[GLX.001.0004]"}};
    for (int i = 0; i < cases.length; i++) {
      try {
        ACECoder.getInstance(ACECoder.PUNYCODE_TYPE).decode(cases[i][0]);
        fail(cases[i][0]);
      } catch (ParseException e) {
        assertTrue(e.getMessage(), e.getMessage().startsWith(cases[i][1]));
      }
      try {
        // wmPunycode gets the same inputs with '-' turned into '_' and must fail with the same
        // prefixes.
        wmPunycode.decode(cases[i][0].replace('-', '_'));
        fail(cases[i][0]);
      } catch (ParseException e) {
        assertTrue(e.getMessage(), e.getMessage().startsWith(cases[i][1]));
      }
    }
  }
}
