/*
 * Checks that BinaryCodec writes several objects one after another into one stream and reads them
 * back in the same order: log entries, an IData document and an IDataPortable without a public
 * constructor. Each direction keeps one SimpleReferenceManager across its calls, which lets a
 * class name written once be referred to later. Also checks the errors for end of stream, an
 * unrecognised leading byte and an object the codec cannot encode.
 */
package com.wm.util.codec;

import static org.junit.Assert.*;

import com.wm.app.log.JournalLogEntry;
import com.wm.app.log.impl.basic.BasicLogEntry;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.data.IDataUtil;
import com.wm.io.codec.CodecException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.Serializable;
import java.util.Date;

import org.junit.Test;

public class BinaryCodecTest {

	@Test
	public void streamOfObjectsRoundTrips() throws Exception {
		BinaryCodec codec = new BinaryCodec();
		// Shared by every encode below so later objects can refer back to what earlier ones wrote;
		// decoding uses its own manager across its calls in the same order.
		SimpleReferenceManager out = new SimpleReferenceManager();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		IData doc = IDataFactory.create(new Object[][] { { "n", new Integer(7) }, { "when", new Date(5) },
				{ "list", new String[] { "a", null } } });
		BasicLogEntry e1 = new BasicLogEntry("bundle", "ISS", 77, 5, 1, "first {0}", new Object[] { "x" });
		BasicLogEntry e2 = new BasicLogEntry("bundle", "ISS", 12, 6, 3, "second", null);
		codec.encode(e1, bytes, out);
		// Size after the first entry, compared below with the growth caused by the identical
		// second one.
		int one = bytes.size();
		codec.encode(e1, bytes, out);
		// the class name is written once, then referred to
		assertEquals(one - 39 - 4, bytes.size() - one);
		codec.encode(e2, bytes, out);
		codec.encode(doc, bytes, out);

		ByteArrayInputStream in = new ByteArrayInputStream(bytes.toByteArray());
		SimpleReferenceManager back = new SimpleReferenceManager();
		// Objects are decoded in the order they were encoded.
		JournalLogEntry r1 = (JournalLogEntry) codec.decode(in, back);
		assertEquals("first {0}", r1.getDefaultText());
		assertArrayEquals(new Object[] { "x" }, r1.getParms());
		assertEquals(77, ((JournalLogEntry) codec.decode(in, back)).getMajor());
		assertEquals(12, ((JournalLogEntry) codec.decode(in, back)).getMajor());
		IData d = (IData) codec.decode(in, back);
		assertTrue(IDataUtil.equals(doc, d));
		// The String array with a null element keeps its String[] type instead of becoming
		// Object[].
		assertEquals(String[].class, com.wm.data.ValuesEmulator.get(d, "list").getClass());
		try {
			// All four objects have been read, so the next decode reaches the end of the stream.
			codec.decode(in, back);
			fail();
		} catch (EOFException expected) {
		}
		try {
			codec.decode(new ByteArrayInputStream(new byte[] { 99 }), back);
			fail();
		} catch (CodecException expected) {
		}
		try {
			codec.encode(new Object(), new ByteArrayOutputStream(), out);
			fail();
		} catch (CodecException expected) {
		}
	}

	/**
	 * Has only a private constructor, so decoding must still create an instance and fill it
	 * through setFromData.
	 */
	private static class Hidden implements IDataPortable, Serializable {
		String v;

		private Hidden() {
		}

		public IData getAsData() {
			return IDataFactory.create(new Object[][] { { "v", v } });
		}

		public void setFromData(IData d) {
			v = (String) com.wm.data.ValuesEmulator.get(d, "v");
		}
	}

	@Test
	public void portableWithoutPublicConstructorReadsBack() throws Exception {
		BinaryCodec codec = new BinaryCodec();
		Hidden h = new Hidden();
		h.v = "kept";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		codec.encode(h, bytes, new SimpleReferenceManager());
		Object back = codec.decode(new ByteArrayInputStream(bytes.toByteArray()), new SimpleReferenceManager());
		assertEquals("kept", ((Hidden) back).v);
	}
}
