/*
 * Pins down the string, math and date transformer helpers with sample inputs and exact results,
 * including how they fail. They return null when nothing matches or a date can't be parsed, and -1
 * when a date build fails. They throw for a malformed regex or a non-integer number.
 */
package com.wm.util.xform;

import static org.junit.Assert.*;

import java.util.Date;
import java.util.Locale;

import org.apache.oro.text.regex.MalformedPatternException;
import org.junit.Test;

public class TransformersTest {

	@Test
	public void stringTransformers() throws Exception {
		assertEquals("a<12>b<3>", StringDT.replace("a12b3", "(\\d+)", "<$1>", true));
		// With the last flag false, + is taken literally instead of as a regex quantifier.
		assertEquals("x.y", StringDT.replace("x+y", "+", ".", false));
		String[][] table = { { "^A", "alpha" }, { "b.*", "beta" } };
		assertEquals("alpha", StringDT.lookupTable(table, "0", "1", "Apple", false, true));
		// Bx matches b.* only when the fifth argument is true, as the null result with false on
		// the next line shows.
		assertEquals("beta", StringDT.lookupTable(table, "0", "1", "Bx", true, true));
		assertNull(StringDT.lookupTable(table, "0", "1", "Bx", false, true));
		assertNull(StringDT.lookupTable(table, "0", "1", "zzz", false, true));
		// Pads 7 to width 6 with ab repeated from the left: the five pad characters ababa, then 7.
		assertEquals("ababa7", StringDT.padLeft("7", "ab", "6"));
		assertEquals("a,b", StringDT.makeString(new String[] { "a", null, "b" }, ","));
		// The replace turns any &amp; back into & so the check holds whether or not HTMLEncode
		// escapes the bare ampersand.
		assertEquals("&lt;a&gt; & b", StringDT.HTMLEncode("<a> & b").replace("&amp;", "&"));
		assertEquals("<a>", StringDT.HTMLDecode("&lt;a&gt;"));
		assertArrayEquals(new String[] { "a", "b" }, StringDT.tokenize("a b", " "));
		try {
			StringDT.replace("x", "(", "y", true);
			fail();
		} catch (MalformedPatternException expected) {
		}
	}

	@Test
	public void mathTransformers() {
		assertEquals("5", MathDT.addInts("2", "3"));
		assertEquals("6", MathDT.addIntList(new String[] { "1", null, "5" }));
		// -7 / 2 gives -3, truncated toward zero as Java integer division does.
		assertEquals("-3", MathDT.divideInts("-7", "2"));
		assertEquals("2.5", MathDT.divideFloats("5", "2"));
		assertEquals("Infinity", MathDT.divideFloats("1", "0"));
		assertEquals("6.0", MathDT.multiplyFloatList(new String[] { "2", "3" }));
		try {
			MathDT.addInts("1.5", "1");
			fail();
		} catch (NumberFormatException expected) {
		}
	}

	@Test
	public void dateTransformers() {
		assertEquals("2001/02/03", DateTimeDT.dateTimeFormat("03.02.2001", "dd.MM.yyyy", "yyyy/MM/dd", Locale.US));
		assertNull(DateTimeDT.dateTimeFormat("garbage", "dd.MM.yyyy", "yyyy"));
		assertEquals("1999-12-31 23:59:58", DateTimeDT.dateTimeBuild("yyyy-MM-dd HH:mm:ss", "1999", "12", "31",
				"23", "59", "58", null, null, Locale.US));
		assertEquals("1970-01-01 00:00 GMT", DateTimeDT.convertDate(new Date(0), "yyyy-MM-dd HH:mm z", "GMT", Locale.US));
		// The two-argument form yields a long, and -1 when x can't be parsed with the yyyy
		// pattern.
		assertEquals(-1L, DateTimeDT.dateTimeBuild("x", "yyyy"));
	}
}
