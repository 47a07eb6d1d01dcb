/*
 * Small unit checks of UTF8Utility validation, HttpRedir pattern matching and the request fields
 * it fills, the NetConfig buffer size setting, and the URLStreamHandlerFactory https handler. b
 * builds a byte array from ints so invalid UTF-8 sequences can be written as hex.
 */
package com.wm.net;

import static org.junit.Assert.*;

import java.net.URL;

import org.junit.Test;

public class NetPartsTest {

	static byte[] b(int... v) {
		byte[] r = new byte[v.length];
		for (int i = 0; i < v.length; i++)
			r[i] = (byte) v[i];
		return r;
	}

	@Test
	public void utf8Check() throws Exception {
		assertTrue(UTF8Utility.isUTF8("h\u00e9llo \u65e5\u672c \ud83d\ude00".getBytes("UTF-8")));
		assertFalse(UTF8Utility.isUTF8("h\u00e9llo".getBytes("ISO-8859-1")));
		assertFalse(UTF8Utility.isUTF8(b(0xC0, 0xAF)));          // overlong '/'
		assertFalse(UTF8Utility.isUTF8(b(0xE0, 0x80, 0xAF)));    // overlong
		assertFalse(UTF8Utility.isUTF8(b(0xED, 0xA0, 0x80)));    // surrogate
		assertFalse(UTF8Utility.isUTF8(b(0xE6, 0x97)));          // cut short
		// A length of 3 cuts the three-byte sequence short; a length past the array end still
		// accepts all four bytes.
		assertFalse(UTF8Utility.isUTF8(b(0x41, 0xE6, 0x97, 0xA5), 3));
		assertTrue(UTF8Utility.isUTF8(b(0x41, 0xE6, 0x97, 0xA5), 9));
		assertFalse(UTF8Utility.isUTF8(null));
	}

	@Test
	public void redirectTableEntries() throws Exception {
		HttpRedir r = new HttpRedir("www.x.test/docs/*", "/srv/docs/");
		assertTrue(r.match(new URL("http://www.x.test/docs/a.html?q=1")));
		assertEquals("/srv/docs/a.html", r.physicalPath);
		assertEquals("q=1", r.queryString);
		// The port defaults to 80 for an http URL without one.
		assertEquals("80", r.port);
		assertTrue(r.match(new URL("http://www.x.test/docs/cgi/run%20me/x")));
		// With path left over after the first segment, /docs/cgi becomes the virtual path and the
		// decoded remainder the path info.
		assertEquals("/docs/cgi", r.virtualPath);
		assertEquals("/run me/x", r.pathInfo);
		assertEquals("/srv/docs/run me/x", r.pathTranslated);
		assertEquals("/srv/docs/cgi", r.physicalPath);
		// Parent-directory segments are refused, whether percent-encoded or literal.
		assertFalse(r.match(new URL("http://www.x.test/docs/%2e%2e/etc")));
		assertFalse(r.match(new URL("http://www.x.test/docs/cgi/../../etc")));
		assertFalse(r.match(new URL("http://other.test/docs/a.html")));

		HttpRedir one = new HttpRedir("http://www.x.test/index.html", "/srv/i.html");
		assertTrue(one.match(new URL("http://www.x.test/index.html")));
		assertEquals("/srv/i.html", one.physicalPath);
		assertEquals("", one.pathInfo);
	}

	@Test
	public void bufferSizeSetting() {
		try {
			System.setProperty("watt.net.defaultBufferSize", "4096");
			NetConfig.reset();
			assertEquals(4096, NetConfig.getDefaultBufferSize());
			System.setProperty("watt.net.defaultBufferSize", "big");
			NetConfig.reset();
			// A value that is not a number falls back to 8096.
			assertEquals(8096, NetConfig.getDefaultBufferSize());
		} finally {
			System.clearProperty("watt.net.defaultBufferSize");
			NetConfig.reset();
		}
	}

	@Test
	public void httpsHandlerRefusesUrlConnections() throws Exception {
		URLStreamHandlerFactory f = new URLStreamHandlerFactory();
		// null for http leaves the JVM's own handler in place; the lookup for HTTPS ignores case.
		assertNull(f.createURLStreamHandler("http"));
		java.net.URLStreamHandler h = f.createURLStreamHandler("HTTPS");
		assertTrue(h instanceof com.wm.net.protocol.https.Handler);
		try {
			new URL(null, "https://127.0.0.1/", h).openConnection();
			fail();
		} catch (NetException e) {
			assertTrue(e.getMessage().contains("https protocol handler"));
		}
		// the tree's own connection takes the https URL
		assertTrue(HttpURLConnection.getHttpURLConnection(new URL(null, "https://127.0.0.1/", h)) instanceof NetURLConnection);
	}
}
