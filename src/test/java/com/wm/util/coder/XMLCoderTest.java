/*
 * Round-trips Values and IData through the three XML coders (XMLCoder, IDataXMLCoder and
 * XMLCoderWrapper) and checks the decoded content, not the exact bytes. The tests cover file and
 * byte-array paths, strings that look like entity references, shared arrays written with object
 * ids, and rejection of unknown root elements. They also check that decoding refuses to construct
 * or initialize classes named in the XML that are not of the expected type. The coders' main
 * methods are run in-process, and capture redirects System.out or System.err so their printed
 * output can be counted.
 */
package com.wm.util.coder;

import static org.junit.Assert.*;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.util.Values;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XMLCoderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Swaps in an autoflushing PrintStream over a buffer and restores the old stream in finally,
	 * so a throwing Runnable still leaves the real stream in place; callers wrap checked
	 * exceptions in RuntimeException because Runnable cannot throw them.
	 */
	static String capture(boolean err, Runnable r) {
		PrintStream old = err ? System.err : System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(out, true);
		if (err) System.setErr(ps); else System.setOut(ps);
		try {
			r.run();
		} finally {
			if (err) System.setErr(old); else System.setOut(old);
		}
		return out.toString();
	}

	@Test
	public void mainsRoundTripBytesAndDecodeTheSamples() {
		String out = capture(false, () -> {
			try { IDataXMLCoder.main(new String[0]); } catch (Exception e) { throw new RuntimeException(e); }
		});
		// With limit -1, split keeps trailing empty pieces, so the piece count minus one is
		// exactly the number of occurrences, for example "good:a good:b" splits into 3 pieces,
		// giving 2.
		assertEquals(255, out.split("good:", -1).length - 1);
		assertFalse(out, out.contains("bad"));

		String err = capture(true, () -> {
			try { XMLCoderWrapper.main(new String[0]); } catch (Exception e) { throw new RuntimeException(e); }
		});
		// one printed document per sample: two Values, then one IData
		assertEquals(2, err.split("(?m)^ >>>testString=testStringValue, ", -1).length - 1);
		// (?m) makes ^ match at each line start, so only lines that begin with the marker are
		// counted.
		assertEquals(1, err.split("(?m)^>>>BasicData:testString=testStringValue,", -1).length - 1);
	}

	@Test
	public void valuesThroughFileAndWrapper() throws Exception {
		// The inner string holds <, & and double quotes, so escaping of all three is checked
		// inside a nested record.
		Values inner = new Values();
		inner.put("x", "1 < 2 & \"q\"");
		Values v = new Values();
		v.put("s", "text");
		// The empty middle element checks that an empty string is not dropped or turned into null.
		v.put("list", new String[] { "a", "", "c" });
		v.put("table", new String[][] { { "1", "2" }, { "3", "4" } });
		v.put("rec", inner);
		File f = tmp.newFile("v.xml");
		new XMLCoder(true).writeToFile(f, v);

		Values back = new XMLCoder().readFromFile(f);
		assertEquals("text", back.getString("s"));
		assertArrayEquals(new String[] { "a", "", "c" }, (String[]) back.get("list"));
		assertArrayEquals(new String[] { "3", "4" }, ((String[][]) back.get("table"))[1]);
		assertEquals("1 < 2 & \"q\"", ((Values) back.get("rec")).getString("x"));

		// The wrapper picks the coder from the root element, and getFileType reports which one it
		// used for the last decode.
		XMLCoderWrapper w = new XMLCoderWrapper();
		IData d;
		try (FileInputStream in = new FileInputStream(f)) {
			d = w.decode(in);
		}
		assertEquals(XMLCoderWrapper.TYPE_XMLCODER, w.getFileType());
		assertEquals("text", ValuesEmulator.get(d, "s"));
	}

	@Test
	public void idataThroughXml() throws Exception {
		IData inner = IDataFactory.create(new Object[][] { { "n", "v" } });
		// é checks that non-ASCII text survives UTF-8 encoding; the IData[] holds an empty
		// document next to a filled one.
		IData doc = IDataFactory.create(new Object[][] {
			{ "s", "t\u00e9xt" }, { "arr", new String[] { "p", "q" } }, { "doc", inner },
			{ "docs", new IData[] { inner, IDataFactory.create() } }, { "num", Integer.valueOf(42) } });
		IDataXMLCoder c = new IDataXMLCoder();
		byte[] xml = c.encodeToBytes(doc);
		assertTrue(new String(xml, "UTF-8"), new String(xml, "UTF-8").contains("<IDataXMLCoder version=\""));

		IData back = c.decodeFromBytes(xml);
		assertTrue(IDataUtil.equals(doc, back));
		XMLCoderWrapper w = new XMLCoderWrapper();
		assertTrue(IDataUtil.equals(doc, w.decode(new ByteArrayInputStream(xml))));
		assertEquals(XMLCoderWrapper.TYPE_IDATAXMLCODER, w.getFileType());
	}

	@Test
	public void objectArrayOfOneClassKeepsItsElements() throws Exception {
		// Both arrays are Object[] whose elements all share one class, which must not be narrowed
		// or emptied on decode.
		IData inner = IDataFactory.create(new Object[][] { { "n", "v" } });
		IData doc = IDataFactory.create(new Object[][] { { "recs", new Object[] { inner, inner } },
			{ "flags", new Object[] { Boolean.TRUE, Boolean.FALSE } } });
		IDataXMLCoder c = new IDataXMLCoder();
		IData back = c.decodeFromBytes(c.encodeToBytes(doc));
		Object[] recs = (Object[]) ValuesEmulator.get(back, "recs");
		assertEquals(2, recs.length);
		assertEquals("v", ValuesEmulator.get((IData) recs[1], "n"));
		assertArrayEquals(new Object[] { Boolean.TRUE, Boolean.FALSE }, (Object[]) ValuesEmulator.get(back, "flags"));
	}

	@Test
	public void mixedObjectArrayKeepsByteAndArrayElements() throws Exception {
		// Elements of three different kinds in one Object[]: each must come back with its own
		// type.
		IData doc = IDataFactory.create(new Object[][] {
			{ "mixed", new Object[] { "s", new byte[] { 1, 2 }, new String[] { "x", "y" } } } });
		IDataXMLCoder c = new IDataXMLCoder();
		Object[] back = (Object[]) ValuesEmulator.get(c.decodeFromBytes(c.encodeToBytes(doc)), "mixed");
		assertEquals("s", back[0]);
		assertArrayEquals(new byte[] { 1, 2 }, (byte[]) back[1]);
		assertArrayEquals(new String[] { "x", "y" }, (String[]) back[2]);
	}

	@Test
	public void sharedByteArrayWithObjectIdsComesBackAsBytes() throws Exception {
		byte[] b = { 9, 8 };
		IData doc = IDataFactory.create(new Object[][] { { "b1", b }, { "b2", b } });
		IDataXMLCoder c = new IDataXMLCoder();
		// With object ids on, the second reference to b is written as a reference to the first,
		// and it must still decode as a byte[].
		c.setUseOIDs(true);
		IData back = c.decodeFromBytes(c.encodeToBytes(doc));
		assertArrayEquals(b, (byte[]) ValuesEmulator.get(back, "b1"));
		assertArrayEquals(b, (byte[]) ValuesEmulator.get(back, "b2"));
	}

	@Test
	public void unknownRootIsRejectedWithItsMessage() throws Exception {
		try {
			new XMLCoderWrapper().decode(new ByteArrayInputStream("<other><a/></other>".getBytes("UTF-8")));
			fail();
		} catch (InvalidDatatypeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("neither Values nor IDataXMLCoder"));
		}
		try {
			new XMLCoder().decode(new ByteArrayInputStream("<other/>".getBytes("UTF-8")));
			fail();
		} catch (InvalidDatatypeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Root element Values not found"));
		}
	}

	@Test
	public void keyWithBareAmpersandKeepsLaterEscapes() throws Exception {
		// The bare & comes before the quotes, so unescaping must carry on past an & that starts no
		// entity.
		String key = "a & then a \"quoted\" word";
		Values v = new Values();
		v.put(key, "x");
		XMLCoder c = new XMLCoder(true);
		assertEquals("x", c.decodeFromBytes(c.encodeToBytes(v)).getString(key));
	}

	@Test
	public void helperRoundTripsEscapeLikeText() {
		// Text that already looks like an entity must come back verbatim, for example "a&amp;b"
		// stays "a&amp;b" and is not turned into "a&b".
		for (String s : new String[] { "x&quote;y", "a&lt;b&gt;", "a&amp;b", "R&D \"q\" <t>" })
			assertEquals(s, XMLCoderHelper.decodeString(XMLCoderHelper.encodeString(s)));
	}

	@Test
	public void idataKeysWithEscapeLikeTextSurviveXml() throws Exception {
		IData doc = IDataFactory.create(new Object[][] { { "x&quote;y", "1" }, { "a&lt;b&amp;c", "2" }, { "R&D \"q\" <t>", "3" } });
		IDataXMLCoder c = new IDataXMLCoder();
		assertArrayEquals(ValuesEmulator.getKeys(doc), ValuesEmulator.getKeys(c.decodeFromBytes(c.encodeToBytes(doc))));
		File f = tmp.newFile("keys.xml");
		// Values.use wraps the same IData, so the XMLCoder file path sees the same keys as the
		// IDataXMLCoder path.
		new XMLCoder().writeToFile(f, Values.use(doc));
		assertArrayEquals(ValuesEmulator.getKeys(doc), ValuesEmulator.getKeys(new XMLCoder().readFromFile(f)));
	}

	/**
	 * Shared by the three classes below: each static initializer and constructor adds one, so it
	 * stays 0 only if decoding never initialized or built any of them.
	 */
	static int touched;
	public static class Touched { static { touched++; } public Touched() { touched++; } }
	public static class TouchedNumber { static { touched++; } public TouchedNumber(String s) { touched++; } }
	public static class TouchedElement { static { touched++; } }

	@Test
	public void decodeRunsNoCodeOfClassesOfTheWrongType() throws Exception {
		String head = "<?xml version=\"1.0\"?><IDataXMLCoder version=\"1.0\"><record>";
		String tail = "</record></IDataXMLCoder>";
		IDataXMLCoder c = new IDataXMLCoder();
		// Touched is not a record type and TouchedNumber is not a Number, so both bodies must be
		// rejected with InvalidDatatypeException.
		for (String body : new String[] {
				"<record name=\"r\" javaclass=\"" + Touched.class.getName() + "\"></record>",
				"<number name=\"n\" type=\"" + TouchedNumber.class.getName() + "\">1</number>" }) {
			try {
				c.decodeFromBytes((head + body + tail).getBytes("UTF-8"));
				fail(body);
			} catch (InvalidDatatypeException e) {
			}
		}
		// An empty object array naming a class must decode without error and still leave the class
		// uninitialized.
		c.decodeFromBytes((head + "<array name=\"a\" type=\"object\" depth=\"1\" javaclass=\""
				+ TouchedElement.class.getName() + "\"></array>" + tail).getBytes("UTF-8"));
		assertEquals(0, touched);
	}

	@Test
	public void wrapperRejectsEmptyInput() throws Exception {
		try {
			new XMLCoderWrapper().decode(new ByteArrayInputStream(new byte[0]));
			fail();
		} catch (InvalidDatatypeException e) {
		}
	}
}
