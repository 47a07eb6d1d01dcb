/*
 * Checks the binary coders round-trip data: IDataBinCoder for IData, RPCBinCoder2 and the older
 * RPCBinCoder for Values. Cases cover compressing large strings, remote references sent by key or
 * kept by identity through a reference manager, version checks, time zones, self-deserializing
 * documents, a value seen twice, values of unknown type, empty and null arrays, streams with
 * nothing available, the coders' hash tables and truncated block streams. Tests that change system
 * properties, static fields or the default time zone restore them in finally.
 */
package com.wm.util.coder;

import static org.junit.Assert.*;

import com.wm.data.BasicData;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataDeserializable;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.Values;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

public class BinCoderTest {

	@Test
	public void coderHelperMainRoundTrips() {
		// XMLCoderTest.capture collects the output of CoderHelper.main, which is read as three
		// lines of the form Original: X enc-dec: Y, where X must equal Y.
		String err = XMLCoderTest.capture(true, () -> CoderHelper.main(new String[0]));
		String[] lines = err.trim().split("\\r?\\n");
		assertEquals(3, lines.length);
		for (String l : lines) {
			String[] parts = l.substring("Original: ".length()).split(" enc-dec: ");
			assertEquals(l, parts[0], parts[1]);
		}
	}

	@Test
	public void rpc2CompressesStringsOverCompressSize() throws Exception {
		char[] c = new char[100000];
		Arrays.fill(c, 'z');
		String big = new String(c);
		char[] r = new char[80000];
		java.util.Random rnd = new java.util.Random(1);
		// Characters below 0xD800 avoid surrogate halves, so the string is valid, and the fixed
		// seed 1 makes it the same on every run.
		for (int i = 0; i < r.length; i++) r[i] = (char) rnd.nextInt(0xD800);
		String noise = new String(r); // does not compress: blocks fill up to their limit
		Values v = new Values();
		v.put("big", big);
		v.put("noise", noise);
		v.put("after", "tail");
		// Sets 70000 as the compression threshold: big has 100000 characters and noise 80000, so
		// both are over it.
		System.setProperty("watt.xmlrpc.compressSize", "70000");
		RPCBinCoder2.dfltVersion = -1;
		byte[] b;
		try {
			b = new RPCBinCoder2().encodeToBytes(v);
		} finally {
			System.clearProperty("watt.xmlrpc.compressSize");
			// comprSize is static, so it is reset by hand as well as the property being cleared;
			// otherwise later encodes in the same JVM would still compress.
			RPCBinCoder2.comprSize = Integer.MAX_VALUE;
		}
		// Noise at two bytes per character is 160000 bytes, so with 5000 to spare, the limit only
		// passes if big, 100000 characters, was compressed and noise did not grow much.
		assertTrue("encoded size " + b.length, b.length < 2 * noise.length() + 5000);
		Values back = new RPCBinCoder2().decodeFromBytes(b);
		assertEquals(big, back.getString("big"));
		assertEquals(noise, back.getString("noise"));
		assertEquals("tail", back.getString("after"));
	}

	@Test
	public void remoteReferencesTravelByKey() throws Exception {
		RemoteReference ref = new RemoteReference("r1");
		IData doc = IDataFactory.create(new Object[][] { { "ref", ref }, { "s", "x" } });
		// Without a reference manager, the reference is sent by its key and comes back as a
		// RemoteReferenceCodable holding r1.
		IData back = new IDataBinCoder().decodeFromBytes(new IDataBinCoder().encodeToBytes(doc));
		assertEquals("r1", ((RemoteReferenceCodable) ValuesEmulator.get(back, "ref")).getValue());

		// With the same DeepCloneReferenceManager on both sides, decoding returns the very object
		// that was encoded, for both coders.
		DeepCloneReferenceManager rm = new DeepCloneReferenceManager();
		byte[] b = new IDataBinCoder(rm).encodeToBytes(doc);
		assertSame(ref, ValuesEmulator.get(new IDataBinCoder(rm).decodeFromBytes(b), "ref"));

		Values v = new Values();
		v.put("ref", ref);
		assertSame(ref, new RPCBinCoder2(rm).decodeFromBytes(new RPCBinCoder2(rm).encodeToBytes(v)).get("ref"));
	}

	@Test
	public void legacyRpcAndVersionChecks() throws Exception {
		Values v = new Values();
		v.put("a", "b c");
		assertEquals("b c", new RPCBinCoder().decodeFromBytes(new RPCBinCoder().encodeToBytes(v)).getString("a"));

		byte[] b = new RPCBinCoder2().encodeToBytes(v);
		assertEquals(7, b[5]); // the version leads: an Integer header, then 4 bytes
		// An unknown version such as 99 must be rejected with an IOException that names it.
		b[5] = 99;
		try {
			new RPCBinCoder2().decode(new ByteArrayInputStream(b));
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Unsupported RPC coder version 99"));
		}
	}

	@Test
	public void legacyRpcDatesReadBackInAnyZone() throws Exception {
		java.util.TimeZone zone = java.util.TimeZone.getDefault();
		try {
			// The round trip runs in a zone away from UTC, and the decoded Date must be the same
			// instant.
			java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Europe/Berlin"));
			Values v = new Values();
			v.put("d", new java.util.Date(1700000000000L));
			assertEquals(new java.util.Date(1700000000000L),
					new RPCBinCoder().decodeFromBytes(new RPCBinCoder().encodeToBytes(v)).get("d"));
		} finally {
			java.util.TimeZone.setDefault(zone);
		}
	}

	/** An IData that the binary coders fill through deserialize. */
	public static class Deser extends BasicData implements IDataDeserializable {
		public static IData create() { return new Deser(); }

		/**
		 * kv holds key and value pairs that end at a null key; there is no length check, so the
		 * array must hold a null at an even index after the last pair.
		 */
		public void deserialize(Object[] kv) {
			IDataCursor c = getCursor();
			for (int i = 0; kv[i] != null; i += 2) c.insertAfter((String) kv[i], kv[i + 1]);
			c.destroy();
		}
	}

	@Test
	public void selfDeserializingDocumentsKeepTheirEntries() throws Exception {
		Deser inner = new Deser();
		inner.deserialize(new Object[] { "b", "2", null });
		Deser outer = new Deser();
		// The nested document sits between two outer entries, so the decoder must return to the
		// outer document after it and still read c.
		outer.deserialize(new Object[] { "a", "1", "in", inner, "c", "3", null });
		IData back = new IDataBinCoder().decodeFromBytes(new IDataBinCoder().encodeToBytes(outer));
		assertEquals("1", ValuesEmulator.get(back, "a"));
		assertEquals("3", ValuesEmulator.get(back, "c"));
		assertEquals("2", ValuesEmulator.get((IData) ValuesEmulator.get(back, "in"), "b"));

		Values v = new Values();
		// A Vector holding a document followed by a string checks that RPCBinCoder2 goes on after
		// a nested self-deserializing document.
		v.put("docs", new Vector(Arrays.asList(inner, "after")));
		Vector docs = (Vector) new RPCBinCoder2().decodeFromBytes(new RPCBinCoder2().encodeToBytes(v)).get("docs");
		assertEquals("2", ValuesEmulator.get((IData) docs.get(0), "b"));
		assertEquals("after", docs.get(1));
	}

	@Test
	public void rpc2NestedSelfDeserializingDocumentKeepsOuterEntries() throws Exception {
		Deser inner = new Deser();
		inner.deserialize(new Object[] { "b", "2", null });
		Deser outer = new Deser();
		outer.deserialize(new Object[] { "a", "1", "in", inner, "c", "3", null });
		Values v = new Values();
		v.put("doc", outer);
		IData back = (IData) new RPCBinCoder2().decodeFromBytes(new RPCBinCoder2().encodeToBytes(v)).get("doc");
		assertEquals("1", ValuesEmulator.get(back, "a"));
		assertEquals("3", ValuesEmulator.get(back, "c"));
		assertEquals("2", ValuesEmulator.get((IData) ValuesEmulator.get(back, "in"), "b"));
	}

	@Test
	public void serializableValueSeenTwiceDecodesBothTimes() throws Exception {
		// The same list appears under two keys, and the second occurrence must decode to an equal
		// list.
		ArrayList list = new ArrayList(Arrays.asList("a"));
		IData doc = IDataFactory.create(new Object[][] { { "x", list }, { "y", list } });
		IData back = new IDataBinCoder().decodeFromBytes(new IDataBinCoder().encodeToBytes(doc));
		assertEquals(list, ValuesEmulator.get(back, "y"));
	}

	@Test
	public void rpc2SkipsValuesOfUnknownType() throws Exception {
		Hashtable h = new Hashtable();
		h.put("k", new Object());
		h.put("k2", "v");
		Values v = new Values();
		// By default a top-level value of unknown type decodes as null and the later entries still
		// decode; with setEncodeUnkAsString(false), the unknown entry inside the Hashtable is
		// dropped, leaving only k2.
		v.put("u", new Object());
		v.put("h", h);
		v.put("after", "tail");
		Values back = new RPCBinCoder2().decodeFromBytes(new RPCBinCoder2().encodeToBytes(v));
		assertNull(back.get("u"));
		assertEquals("tail", back.getString("after"));
		assertEquals("v", ((Hashtable) back.get("h")).get("k2"));

		RPCBinCoder2 c = new RPCBinCoder2();
		c.setEncodeUnkAsString(false);
		back = new RPCBinCoder2().decodeFromBytes(c.encodeToBytes(v));
		assertEquals(1, ((Hashtable) back.get("h")).size());
	}

	@Test
	public void idataCoderSkipsHashValuesOfUnknownType() throws Exception {
		Hashtable h = new Hashtable();
		h.put("k", new Object());
		h.put("k2", "v");
		IData doc = IDataFactory.create(new Object[][] { { "h", h } });
		IDataBinCoder c = new IDataBinCoder();
		c.setEncodeUnkAsString(false);
		IData back = new IDataBinCoder().decodeFromBytes(c.encodeToBytes(doc));
		assertEquals(1, ((Hashtable) ValuesEmulator.get(back, "h")).size());
	}

	@Test
	public void rpc2EncodesEmptyReferenceTable() throws Exception {
		Values v = new Values();
		// An empty two-dimensional RemoteReference array decodes to an empty array.
		v.put("refs", new RemoteReference[0][]);
		assertEquals(0, ((Object[][]) new RPCBinCoder2().decodeFromBytes(new RPCBinCoder2().encodeToBytes(v)).get("refs")).length);
	}

	@Test
	public void legacyRpcReadsNullRowsAndSlowStreams() throws Exception {
		Values v = new Values();
		// A null row inside the String table must come back as null, and the entry after the table
		// must still be read.
		v.put("t", new String[][] { { "a" }, null });
		v.put("a", "b");
		byte[] b = new RPCBinCoder().encodeToBytes(v);
		// available always returns 0, so the decoder has to read the data without relying on
		// available.
		Values back = new RPCBinCoder().decode(new FilterInputStream(new ByteArrayInputStream(b)) {
			public int available() { return 0; } // as a socket before the data arrives
		});
		assertEquals("b", back.getString("a"));
		assertArrayEquals(new String[][] { { "a" }, null }, (String[][]) back.get("t"));
	}

	@Test
	public void coderHashesFindKeysAddedByTheRehash() {
		IDataCoderHash ih = new IDataCoderHash();
		RPCHash rh = new RPCHash();
		// 114 keys, k0 to k113, and the last one put must still be found in both tables.
		for (int i = 0; i <= 113; i++) {
			ih.put("k" + i, i);
			rh.put("k" + i, i);
		}
		assertEquals(113, ih.get("k113"));
		assertEquals(113, rh.get("k113"));
		// A new String with equal content is found, so lookup compares keys by equals rather than
		// identity.
		assertEquals(5, rh.get(new String("k5")));
	}

	@Test
	public void blockStreamEndsOnTruncatedInput() throws Exception {
		// Empty input reads as end of stream, and so does input that stops after a few bytes.
		assertEquals(-1, new BlockInputStream(new ByteArrayInputStream(new byte[0])).read());
		assertEquals(-1, new BlockInputStream(new ByteArrayInputStream(new byte[] { 0, 5, 1, 2 })).read());
	}
}
