package com.wm.util.coder;

import static org.junit.Assert.*;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.Values;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

public class BinCoderTest {

	@Test
	public void coderHelperMainRoundTrips() {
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
		for (int i = 0; i < r.length; i++) r[i] = (char) rnd.nextInt(0xD800);
		String noise = new String(r); // does not compress: blocks fill up to their limit
		Values v = new Values();
		v.put("big", big);
		v.put("noise", noise);
		v.put("after", "tail");
		System.setProperty("watt.xmlrpc.compressSize", "70000");
		RPCBinCoder2.dfltVersion = -1;
		byte[] b;
		try {
			b = new RPCBinCoder2().encodeToBytes(v);
		} finally {
			System.clearProperty("watt.xmlrpc.compressSize");
			RPCBinCoder2.comprSize = Integer.MAX_VALUE;
		}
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
		IData back = new IDataBinCoder().decodeFromBytes(new IDataBinCoder().encodeToBytes(doc));
		assertEquals("r1", ((RemoteReferenceCodable) ValuesEmulator.get(back, "ref")).getValue());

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
		b[5] = 99;
		try {
			new RPCBinCoder2().decode(new ByteArrayInputStream(b));
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Unsupported RPC coder version 99"));
		}
	}
}
