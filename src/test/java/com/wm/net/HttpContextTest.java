/*
 * Exercises HttpContext against two in-process HttpServers started once for the class. One is a
 * target whose small contexts echo, challenge, set a cookie, redirect and stall; the other stands
 * in for a proxy and answers every request itself. Most tests read the response through read and
 * compare it with what the echo context reflected back, so they see the exact method, URI, body
 * and headers the client sent. Settings such as the proxy, timeout and redirect limit come from
 * system properties. Because the servers and properties are shared, each test sets these and
 * restores them in finally.
 */
package com.wm.net;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.wm.util.Values;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Base64;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpContextTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static HttpServer server, proxy;
	static String base;
	/**
	 * The exact header /secure accepts, and the one the auth listener hands back for both
	 * challenges.
	 */
	static final String BOB = "Basic " + Base64.getEncoder().encodeToString("bob:pw".getBytes());

	static void answer(HttpExchange x, int code, String body) throws IOException {
		byte[] b = body.getBytes("UTF-8");
		// For HEAD the length -1 tells HttpServer there is no body, and nothing is written;
		// otherwise the length is fixed so the client can find the end of the body.
		x.sendResponseHeaders(code, "HEAD".equals(x.getRequestMethod()) ? -1 : b.length);
		if (!"HEAD".equals(x.getRequestMethod()))
			x.getResponseBody().write(b);
		x.close();
	}

	static String header(HttpExchange x, String name) {
		// An absent header prints as name=null, which is how tests see that a header was not sent.
		return name + "=" + x.getRequestHeaders().getFirst(name);
	}

	@BeforeClass
	public static void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool runs handlers on their own threads, so a sleeping /slow does not hold up
		// other exchanges.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/echo", x -> {
			String body = new String(x.getRequestBody().readAllBytes(), "UTF-8");
			answer(x, 200, x.getRequestMethod() + " " + x.getRequestURI() + " [" + body + "] "
					+ header(x, "Authorization") + " " + header(x, "Cookie") + " "
					+ header(x, "X-Perm") + " " + header(x, "X-Once") + " " + header(x, "Content-type"));
		});
		server.createContext("/secure", x -> {
			if (BOB.equals(x.getRequestHeaders().getFirst("Authorization"))) {
				answer(x, 200, "welcome " + new String(x.getRequestBody().readAllBytes(), "UTF-8"));
			} else {
				x.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"t\"");
				answer(x, 401, "no");
			}
		});
		server.createContext("/login", x -> {
			x.getResponseHeaders().add("Set-Cookie", "sid=42; Path=/");
			answer(x, 200, "in");
		});
		server.createContext("/r/", x -> {
			// substring(3) drops the /r/ prefix, so /r/3 goes to /r/2, then /r/1, then
			// /echo?from=r: /r/n takes n redirects.
			int n = Integer.parseInt(x.getRequestURI().getPath().substring(3));
			x.getResponseHeaders().add("Location", n > 1 ? "/r/" + (n - 1) : "/echo?from=r");
			answer(x, 302, "moved");
		});
		server.createContext("/away", x -> {
			x.getResponseHeaders().add("Location", "http://localhost:" + server.getAddress().getPort() + "/echo");
			answer(x, 302, "moved");
		});
		server.createContext("/slow", x -> {
			// Two seconds outlasts the client when watt.net.timeout is 1, which is what the
			// timeout tests rely on.
			try { Thread.sleep(2000); } catch (InterruptedException e) {}
			answer(x, 200, "late");
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();

		proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", x -> {
			String auth = x.getRequestHeaders().getFirst("Proxy-Authorization");
			// Only /guarded demands proxy credentials; anything else is answered with its request
			// URI, absolute for a proxied request, and the Proxy-Authorization value.
			if (x.getRequestURI().getPath().equals("/guarded") && auth == null) {
				x.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"p\"");
				answer(x, 407, "proxy auth");
			} else
				answer(x, 200, "proxied " + x.getRequestURI() + " " + auth);
		});
		proxy.start();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
		proxy.stop(0);
		// The auth listener is static on HttpURLConnection, so it is cleared for any later class.
		HttpURLConnection.setAuthListener(null);
	}

	static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Draining and closing the stream finishes the exchange before the next request.
		in.transferTo(out);
		in.close();
		return out.toString("UTF-8");
	}

	@Test
	public void methodsHeadersAndLocalFile() throws Exception {
		HttpContext ctx = new HttpContext();
		ctx.setRequestHeader("X-Perm", "p");
		// kept alive, the body ends after its Content-Length
		ctx.setTempHdr(new Values(new Object[][] {{"X-Once", "o"}, {"Connection", "Keep-Alive"}}));
		// Query text passed to get is appended after ?, and the form Content-type is sent even on
		// a GET.
		assertEquals("GET /echo?a=1 [] Authorization=null Cookie=null X-Perm=p X-Once=o"
				+ " Content-type=application/x-www-form-urlencoded", read(ctx.get(base + "/echo", "a=1")));
		// the one-shot header is gone, the permanent one stays
		assertEquals("GET /echo [] Authorization=null Cookie=null X-Perm=p X-Once=null"
				+ " Content-type=application/x-www-form-urlencoded", read(ctx.get(base + "/echo")));

		assertTrue(read(ctx.post(base + "/echo", "x=1&y=2")).startsWith("POST /echo [x=1&y=2]"));
		// The content type given with a stream body replaces the form default.
		assertTrue(read(ctx.post(base + "/echo", new ByteArrayInputStream("<a/>".getBytes()), "text/xml"))
				.matches("POST /echo \\[<a/>\\] .* Content-type=text/xml"));
		assertTrue(read(ctx.put(base + "/echo", "put me".getBytes(), "text/plain")).startsWith("PUT /echo [put me]"));
		assertEquals("", read(ctx.head(base + "/echo")));
		// HEAD yields an empty body, but the status is still available from getResponseHeader.
		assertEquals(200, ctx.getResponseHeader().getResponseCode());
		assertTrue(read(ctx.options(base + "/echo")).startsWith("OPTIONS /echo []"));
		assertTrue(read(ctx.trace(base + "/echo")).startsWith("TRACE /echo []"));
		assertTrue(read(ctx.del(base + "/echo")).startsWith("DELETE /echo []"));

		// a name without :// is a local file
		File f = tmp.newFile("page.txt");
		try (FileOutputStream o = new FileOutputStream(f)) { o.write("local".getBytes()); }
		// The ?ignored suffix is not taken as part of the file name; the file's own text comes
		// back.
		assertEquals("local", read(ctx.get(f.getPath() + "?ignored")));
	}

	@Test
	public void basicAuthForAllAndPerUrl() throws Exception {
		try {
			new HttpContext().get(base + "/secure");
			fail();
		} catch (NetException e) {
			// Without credentials the 401 becomes a NetException.
			assertTrue(e.getMessage(), e.getMessage().contains("Authorization Required"));
		}
		assertEquals("welcome ", read(new HttpContext("bob", "pw").get(base + "/secure")));

		HttpContext ctx = new HttpContext();
		// Credentials added with a URL pattern are sent only where the pattern matches: /secure?q
		// gets them, /echo does not.
		ctx.addAuth("bob", "pw", base + "/secure*");
		assertEquals("welcome data", read(ctx.post(base + "/secure?q", "data")));
		assertTrue(read(ctx.get(base + "/echo")).contains("Authorization=null"));
	}

	@Test
	public void authListenerAnswersChallenges() throws Exception {
		String[] asked = new String[2];
		HttpURLConnection.setAuthListener(challenge -> {
			// Index 1 keeps the proxy's challenge (realm p), index 0 the server's; both are
			// answered with BOB.
			asked[challenge.contains("\"p\"") ? 1 : 0] = challenge;
			return BOB;
		});
		try {
			assertEquals("welcome ", read(new HttpContext().get(base + "/secure")));
			assertEquals("Basic realm=\"t\"", asked[0]);

			System.setProperty("watt.net.proxyHost", "127.0.0.1");
			System.setProperty("watt.net.proxyPort", "" + proxy.getAddress().getPort());
			System.setProperty("watt.net.proxySkipList", "localhost");
			assertEquals("proxied " + base + "/guarded " + BOB, read(new HttpContext().get(base + "/guarded")));
			assertEquals("Basic realm=\"p\"", asked[1]);
		} finally {
			HttpURLConnection.setAuthListener(null);
			System.clearProperty("watt.net.proxyHost");
			System.clearProperty("watt.net.proxyPort");
			System.clearProperty("watt.net.proxySkipList");
		}
	}

	@Test
	public void cookiesAreKeptAndSent() throws Exception {
		HttpContext ctx = new HttpContext();
		ctx.setUseCookies(true);
		read(ctx.get(base + "/login"));
		// With setUseCookies on, the sid cookie from /login is kept and sent back to /echo.
		assertEquals(1, ctx.getCookies().size());
		assertTrue(read(ctx.get(base + "/echo")).contains("Cookie=sid=42"));
		// without cookies on, none is sent
		assertTrue(read(new HttpContext().get(base + "/echo")).contains("Cookie=null"));
	}

	@Test
	public void redirectsUpToTheMaximum() throws Exception {
		HttpContext ctx = new HttpContext();
		System.setProperty("watt.net.maxRedirects", "2");
		try {
			// /r/2 needs exactly two redirects, which the limit of 2 allows; /r/3 needs three and
			// fails.
			assertTrue(read(ctx.get(base + "/r/2")).startsWith("GET /echo?from=r []"));
			// getURL reports the final URL after following redirects.
			assertEquals(base + "/echo?from=r", ctx.getURL());
			try {
				ctx.get(base + "/r/3");
				fail();
			} catch (NetException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("Maximum redirects reached: 2"));
			}
		} finally {
			System.setProperty("watt.net.maxRedirects", "5");
		}
	}

	@Test
	public void redirectToAnotherHostDropsCredentials() throws Exception {
		// The redirect goes to localhost, another host name, and arrives without Authorization
		// even though the context was built with credentials.
		assertTrue(read(new HttpContext("bob", "pw").get(base + "/away")).startsWith("GET /echo [] Authorization=null"));
	}

	@Test
	public void oneShotStateEndsOnFailureAndLocalFile() throws Exception {
		HttpContext ctx = new HttpContext();
		ctx.addAuth("bob", "pw", base + "/slow*");
		System.setProperty("watt.net.timeout", "1");
		try {
			ctx.get(base + "/slow");
			fail();
		} catch (SocketTimeoutException e) {
		} finally {
			System.setProperty("watt.net.timeout", "0");
		}
		// After the timed-out request the next one carries no Authorization.
		assertTrue(read(ctx.get(base + "/echo")).contains("Authorization=null"));

		ctx.setTempHdr(new Values(new Object[][] {{"X-Once", "o"}}));
		// Reading a local file still consumes the one-shot header, so the next HTTP request goes
		// without X-Once.
		read(ctx.get(tmp.newFile("one.txt").getPath()));
		assertTrue(read(ctx.get(base + "/echo")).contains("X-Once=null"));
	}

	@Test
	public void proxyAndSkipList() throws Exception {
		System.setProperty("watt.net.proxyHost", "127.0.0.1");
		System.setProperty("watt.net.proxyPort", "" + proxy.getAddress().getPort());
		try {
			System.setProperty("watt.net.proxySkipList", "localhost");
			assertEquals("proxied " + base + "/echo null", read(new HttpContext().get(base + "/echo")));
			// The skip list is comma separated and 127.0.* matches the target, so the request goes
			// direct to the echo context.
			System.setProperty("watt.net.proxySkipList", "localhost, 127.0.*");
			assertTrue(read(new HttpContext().get(base + "/echo")).startsWith("GET /echo []"));
		} finally {
			System.clearProperty("watt.net.proxyHost");
			System.clearProperty("watt.net.proxyPort");
			System.clearProperty("watt.net.proxySkipList");
		}
	}

	@Test
	public void readTimesOut() throws Exception {
		System.setProperty("watt.net.timeout", "1");
		try {
			new HttpContext().get(base + "/slow");
			fail();
		} catch (SocketTimeoutException e) {
		} finally {
			System.setProperty("watt.net.timeout", "0");
		}
	}

	// https goes through the secure socket provider (watt.net.socketProvider, by default the
	// tree's IaikSecureSocket)
	@Test
	public void httpsRequest() throws Exception {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(NetFixtures.selfSigned(tmp.getRoot(), "CN=127.0.0.1"), "changeit".toCharArray());
		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(kmf.getKeyManagers(), null, null);
		HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.setHttpsConfigurator(new HttpsConfigurator(sc));
		s.createContext("/", x -> answer(x, 200, "secure " + new String(x.getRequestBody().readAllBytes())));
		s.start();
		try {
			assertEquals("secure a=1", read(new HttpContext().post("https://127.0.0.1:" + s.getAddress().getPort() + "/", "a=1")));
		} finally {
			s.stop(0);
		}
	}
}
