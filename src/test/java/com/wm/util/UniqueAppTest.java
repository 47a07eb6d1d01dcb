/*
 * Checks that UniqueApp allows only one live instance per identity, coordinated through an
 * AppRegistry that listens on a local port, and checks how Config handles command lines and config
 * files. The first instance started on a port holds the registry, and later ones talk to it over a
 * socket and are accepted or denied according to their identity. freePort gets a port number and
 * waitForListener polls until the registry accepts connections.
 */
package com.wm.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UniqueAppTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Binding port 0 gets a free port from the system; the socket is closed so the registry can
	 * bind the port itself.
	 */
	private static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	private static void waitForListener(int port) throws Exception {
		// Up to 100 attempts, 30 ms apart, about three seconds in all, before the test fails.
		for (int i = 0; i < 100; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				return;
			} catch (java.io.IOException notYet) {
				Thread.sleep(30);
			}
		}
		fail("registry not listening");
	}

	@Test
	public void secondInstanceOfAnIdentityIsDenied() throws Exception {
		int port = freePort();
		UniqueApp first = new UniqueApp("app-a", port);
		first.start();
		// The first instance on the port is the one that holds the registry.
		assertNotNull(first.registry_);
		waitForListener(port);

		try {
			// The same identity while the first instance is alive: start throws DeniedException.
			new UniqueApp("app-a", port).start();
			fail("second instance was not denied");
		} catch (UniqueApp.DeniedException expected) {
		}

		UniqueApp other = new UniqueApp("app-b", port);
		other.start();
		// A different identity is allowed to start, but the registry stays with the first
		// instance, so registry_ is null here.
		assertNull(other.registry_);
		// While app-b is alive, INIT for that identity is answered DENIED.
		assertEquals(UniqueApp.DENIED, new UniqueApp("app-b", port).send(UniqueApp.INIT));
		other.quit();
		// Once app-b quits and a little over UPDATE_INTERVAL has passed, the identity is free
		// again and INIT gets OK.
		Thread.sleep(UniqueApp.UPDATE_INTERVAL + 300);
		assertEquals(UniqueApp.OK, new UniqueApp("app-b", port).send(UniqueApp.INIT));
		first.quit();
	}

	@Test
	public void registryClosesAConnectionItDoesNotAnswer() throws Exception {
		int port = freePort();
		AppRegistry registry = new AppRegistry("app-c", port);
		waitForListener(port);
		Socket s = new Socket("127.0.0.1", port);
		s.setSoTimeout(1500);
		// The registry does not answer this line; read returning -1 shows that it closed the
		// connection, and the 1.5 s timeout keeps the read from hanging.
		s.getOutputStream().write("hello\n".getBytes("ISO-8859-1"));
		assertEquals(-1, s.getInputStream().read());
		s.close();
		registry.stop();
	}

	@Test
	public void registryStopsWhenItsPortIsTaken() throws Exception {
		// The port is already bound, so the registry cannot listen; it must still construct and
		// stop without throwing.
		ServerSocket taken = new ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
		try {
			new AppRegistry("app-d", taken.getLocalPort()).stop();
		} finally {
			taken.close();
		}
	}

	@Test
	public void configCommandLine() throws Exception {
		// processCmdLine changes global state, so system properties and retries are saved here and
		// restored in finally.
		Properties saved = (Properties) System.getProperties().clone();
		int retries = Config.retries();
		try {
			File cfg = tmp.newFile("server.cnf");
			FileOutputStream fo = new FileOutputStream(cfg);
			fo.write("watt.net.retries=3\nwatt.net.userAgent=tester\n".getBytes("ISO-8859-1"));
			fo.close();
			// Recognised options are removed with their values: -PROXY host:port becomes the host
			// and port properties, -port sets watt.server.port and -config loads the file, leaving
			// run and the unrecognised -proxyauth u.
			String[] rest = Config.processCmdLine(new String[] { "-PROXY", "proxyhost:3128", "run", "-port", "5555",
					"-config", cfg.getPath(), "-proxyauth", "u" });
			assertArrayEquals(new String[] { "run", "-proxyauth", "u" }, rest);
			assertEquals("proxyhost", System.getProperty("watt.net.proxyHost"));
			assertEquals("3128", System.getProperty("watt.net.proxyPort"));
			assertEquals("5555", System.getProperty("watt.server.port"));
			assertEquals(3, Config.retries());
			assertEquals("tester", System.getProperty("watt.net.userAgent"));
		} finally {
			Config.setRetries(retries);
			System.setProperties(saved);
		}
	}

	@Test
	public void configFileThatCannotBeReadIsReported() throws Exception {
		String missing = new File(tmp.getRoot(), "none.cnf").getPath();
		java.io.PrintStream old = System.err;
		java.io.ByteArrayOutputStream err = new java.io.ByteArrayOutputStream();
		System.setErr(new java.io.PrintStream(err, true));
		try {
			// A config file that cannot be read does not stop processing: the remaining arguments
			// are returned and the path is printed to System.err.
			assertArrayEquals(new String[] { "run" }, Config.processCmdLine(new String[] { "-config", missing, "run" }));
		} finally {
			System.setErr(old);
		}
		assertTrue(err.toString(), err.toString().contains(missing));
	}
}
