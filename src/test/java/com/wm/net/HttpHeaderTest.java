/*
 * Checks how HttpHeader parses request and response heads, how HttpCookie matches and renders
 * cookies, and how EncodeURL encodes and decodes pairs. runMain feeds a file to HttpHeader.main
 * with System.out redirected into a buffer, so the printed re-serialisation can be compared. read
 * parses a string against a fixed base URL.
 */
package com.wm.net;

import static org.junit.Assert.*;

import com.wm.util.Values;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpHeaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	String runMain(String kind, String text) throws Exception {
		File f = tmp.newFile();
		try (FileOutputStream o = new FileOutputStream(f)) { o.write(text.getBytes("UTF-8")); }
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			HttpHeader.main(new String[] {kind, f.getPath()});
		} finally {
			System.setOut(old);
		}
		return out.toString("UTF-8");
	}

	@Test
	public void mainReserialisesHeaderFiles() throws Exception {
		// The doubled space after a colon is trimmed and the body dropped; the output ends with
		// one more \n after the blank line.
		assertEquals("HTTP/1.1 404 Not Found\r\nContent-Type: text/plain\r\nX-A: 1\r\n\r\n\n",
				runMain("resp", "HTTP/1.1 404 Not Found\r\nContent-Type:  text/plain\r\nX-A: 1\r\n\r\nbody"));
		// Bare LF line ends come out as CRLF, the folded line joins as "one two", and the percent
		// escapes in the request line are kept.
		assertEquals("GET /a%20b/c?x=%20y HTTP/1.1\r\nHost: example.org\r\nX-Long: one two\r\n\r\n\n",
				runMain("req", "GET /a%20b/c?x=%20y HTTP/1.1\nHost: example.org\nX-Long: one\n \ttwo\n\n"));
		String post = "POST /invoke/sample.math/addInts HTTP/1.0\r\nContent-Type: text/xml\r\nContent-Length: 4\r\n\r\n";
		assertEquals(post + "\n", runMain("req", post + "<a/>"));
	}

	HttpHeader read(int type, String text) throws Exception {
		HttpHeader h = new HttpHeader(type, new URL("http://www.example.org/app/x"));
		h.read(new ByteArrayInputStream(text.getBytes("UTF-8")));
		return h;
	}

	@Test
	public void parsesRequestsResponsesAndErrors() throws Exception {
		HttpHeader req = read(HttpHeader.REQUEST, "DELETE /a%20b?c HTTP/1.1\r\nHost: h\r\n\r\n");
		assertEquals(HttpHeader.DELETE, req.getRequestType());
		assertEquals("/a b?c", req.getRequestUrl());
		assertEquals(HttpHeader.HVER1_1, req.getVersion());

		HttpHeader resp = read(HttpHeader.RESPONSE, "HTTP/1.0 401 Unauthorized\r\n"
				+ "WWW-Authenticate: Basic realm=\"r1\"\r\nSet-Cookie: id=7; Path=/app\r\n\r\n");
		assertEquals("Basic", resp.getAuthType());
		assertEquals("r1", resp.getAuthRealm());
		assertEquals("/app", ((HttpCookie) resp.getCookies().elementAt(0)).path);
		Values v = resp.getValues();
		assertEquals("401", v.get(HttpHeader.KEY_STATUS_CODE));
		// KEY_CONTENT_LINES holds the header lines as name-value pairs in their order, so
		// Set-Cookie, the second line, is at index 1.
		assertEquals("Set-Cookie", ((String[][]) v.get(HttpHeader.KEY_CONTENT_LINES))[1][0]);

		try {
			// An HTTP/1.1 request without a Host header is rejected.
			read(HttpHeader.REQUEST, "GET / HTTP/1.1\r\nAccept: */*\r\n\r\n");
			fail("HTTP/1.1 needs Host");
		} catch (HttpFormatException e) {
		}
		try {
			read(HttpHeader.RESPONSE, "HTTP/1.1 abc Bad\r\n\r\n");
			fail();
		} catch (NetException e) {
			assertTrue(e.getMessage().endsWith("Invalid HTTP Response status"));
		}
	}

	@Test
	public void parsesShortRequestAndStatusLines() throws Exception {
		HttpHeader resp = read(HttpHeader.RESPONSE, "HTTP/1.1 204\r\nX-A: 1\r\n\r\n");
		// A status line with no reason phrase gives an empty status message.
		assertEquals("", resp.getValues().get(HttpHeader.KEY_STATUS_MESSAGE));
		assertEquals("1", resp.getFieldValue("X-A"));

		// A request line with no version is read as HTTP/0.9.
		assertEquals(HttpHeader.HVER0_9, read(HttpHeader.REQUEST, "GET /plain\n").getVersion());

		HttpHeader connect = read(HttpHeader.REQUEST, "CONNECT h.test:8443 HTTP/1.1\r\nHost: h.test\r\n\r\n");
		assertEquals("h.test", connect.url.getHost());
		assertEquals(8443, connect.url.getPort());
	}

	@Test
	public void cookiesMatchAndRender() throws Exception {
		URL url = new URL("http://www.example.org/app/x");
		HttpCookie c = new HttpCookie("id=42; Path=/app; Domain=example.org; Version=1", url);
		assertTrue(c.match(url));
		assertFalse(c.match(new URL("http://www.example.org/other")));
		assertFalse(c.match(new URL("http://example.net/app")));
		// With Version=1 the value, path and domain are quoted and the attributes take $ names.
		assertEquals("id=\"42\"; $Path=\"/app\"; $Domain=\"example.org\"", c.cookieString());

		HttpCookie plain = new HttpCookie("s=1; Secure", url);
		// Without Domain and Path, the cookie takes the URL's host and /.
		assertEquals("www.example.org", plain.domain);
		assertEquals("/", plain.path);
		assertEquals("", plain.secure);
		Vector jar = new Vector();
		jar.add(c);
		jar.add(plain);
		// The version 1 cookie adds a $Version prefix, and the matching cookies follow, joined by
		// "; ", with the plain one left unquoted; when nothing matches the result is null.
		assertEquals("$Version=\"1\"; " + c.cookieString() + "; s=1", HttpURLConnection.buildCookieMatch(jar, url));
		assertNull(HttpURLConnection.buildCookieMatch(jar, new URL("http://other.org/")));

		HttpCookie gone = new HttpCookie("s=0; Max-Age=0", url);
		assertTrue(plain.match(gone));
		// gone shares name, host and path with plain; the test expects match to be true and
		// updateFrom to return false.
		assertFalse(plain.updateFrom(gone));
	}

	@Test
	public void encodesAndDecodesPairs() throws Exception {
		// Spaces become +, / becomes %2F, a null value leaves the bare name, and an empty name
		// leaves just the encoded value.
		assertEquals("a+b=x%2Fy&k&v%26", EncodeURL.encode(new String[][] {{"a b", "x/y"}, {"k", null}, {"", "v&"}}));
		Values v = new Values();
		v.put("n", new String[] {"1", null});
		// A null array entry gives n=, the extra pairs follow the Values, and the raw string is
		// appended without encoding.
		assertEquals("n=1&n=&m=%C3%A9&raw%20x", EncodeURL.encode(v, new String[][] {{"m", "\u00e9"}}, "raw%20x"));

		// Only the part after ? is decoded. bad has no = and =z has no name, so both are dropped,
		// and q splits at its first =, leaving three entries.
		Values back = EncodeURL.decodePairs("http://h/p?a+b=x%2Fy&e=%C3%A9&bad&=z&q=1=2");
		assertEquals("x/y", back.get("a b"));
		assertEquals("\u00e9", back.get("e"));
		assertEquals("1=2", back.get("q"));
		assertEquals(3, back.size());
		assertEquals("100%", EncodeURL.decode("100%25"));
		assertNull(EncodeURL.decode("bad%zz"));
	}
}
