/*
 * Runs an embedded Apache FtpServer on a free loopback port with one user whose home is a
 * temporary folder, then drives FTPSession against it. The tests cover raw commands, uploads and
 * downloads in active and passive mode, failed transfers, the password mask in the log, and a bad
 * password. The last test stands up a one-connection fake proxy to record the sign-on sequence the
 * session sends when proxy properties are set.
 */
package com.wm.net;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FTPSessionTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	FtpServer server;
	Listener listener;
	File root;

	@Before
	public void start() throws Exception {
		root = tmp.newFolder("root");
		FtpServerFactory sf = new FtpServerFactory();
		ListenerFactory lf = new ListenerFactory();
		lf.setServerAddress("127.0.0.1");
		// Port 0 lets the listener pick a free port; listener.getPort() gives the real one once
		// the server has started.
		lf.setPort(0);
		listener = lf.createListener();
		sf.addListener("default", listener);
		UserManager um = new PropertiesUserManagerFactory().createUserManager();
		BaseUser joe = new BaseUser();
		joe.setName("joe");
		joe.setPassword("secret");
		joe.setHomeDirectory(root.getPath());
		joe.setAuthorities(Collections.singletonList(new WritePermission()));
		um.save(joe);
		sf.setUserManager(um);
		server = sf.createServer();
		server.start();
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void commandsAndTransfersInBothModes() throws Exception {
		// ftpCmd returns the numeric reply code: 257 for a created directory, 250 for a completed
		// file action.
		FTPSession s = new FTPSession("127.0.0.1", listener.getPort(), "joe", "secret", 0, true, 5000);
		assertTrue(s.isSignedOn());
		assertEquals(257, s.ftpCmd("MKD docs"));
		assertEquals(250, s.ftpCmd("CWD docs"));

		// active mode, ASCII: bare LF goes out as CRLF
		s.setUsrData("one\ntwo\n");
		// With a non-empty third argument the stored name is a.txt, not the second argument; the
		// later upload of b.bin passes an empty third argument, so the second one names the file.
		assertTrue(s.SvrConn("STOR", "ignored", "a.txt"));
		assertEquals(226, s.getReturnCode());
		File local = new File(tmp.getRoot(), "a.copy");
		s.setLocalFile(local.getPath());
		assertTrue(s.SvrConn("RETR", "a.txt", null));
		// Only the prefix is checked, since an ASCII transfer changes line ends.
		assertTrue(new String(Files.readAllBytes(local.toPath())).startsWith("one"));

		// passive mode, binary
		s.activemode = false;
		s.ftpCmd("TYPE I");
		// LF and CR bytes are included so that any line-end translation would break the equality
		// checks.
		byte[] data = {0, 10, 13, (byte) 0xff, 10};
		s.setUsrData(new java.io.ByteArrayInputStream(data));
		assertTrue(s.SvrConn("STOR", "b.bin", ""));
		assertArrayEquals(data, Files.readAllBytes(new File(root, "docs/b.bin").toPath()));
		assertTrue(s.SvrConn("RETR", "b.bin", null));
		assertArrayEquals(data, s.getRcvData());
		assertTrue(s.SvrConn("NLST", "", null));
		String names = new String(s.getRcvData());
		assertTrue(names, names.contains("a.txt") && names.contains("b.bin"));

		// A failed transfer returns false and leaves the server's 550 reply in getReturnCode.
		assertFalse(s.SvrConn("RETR", "missing.txt", null));
		assertEquals(550, s.getReturnCode());
		assertEquals(350, s.ftpCmd("RNFR b.bin"));
		assertEquals(250, s.ftpCmd("RNTO c.bin"));
		assertEquals(257, s.quoteCmd("PWD"));
		assertTrue(s.getMessage(), s.getMessage().contains("/docs"));
		// The log masks the password.
		assertTrue(s.getLog().contains("--> PASS XXXXXXXX"));
		try {
			// A command holding CR LF is refused with an IOException, so DELE never reaches the
			// server and c.bin still exists afterwards.
			s.ftpCmd("DELE c.bin\r\nQUIT");
			fail("two commands in one line");
		} catch (java.io.IOException e) {
		}
		s.disconnect();
		assertFalse(s.isConnected());
		assertTrue(new File(root, "docs/c.bin").exists());
	}

	@Test
	public void wrongPasswordIsReported() throws Exception {
		try {
			new FTPSession("127.0.0.1", listener.getPort(), "joe", "wrong", 0, false, 5000);
			fail();
		} catch (ftpCException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("530"));
		}
	}

	@Test
	public void proxyLoginGoesOnToTheTarget() throws Exception {
		// The fake proxy greets with 220, answers USER with 331, PASS with 230 and anything else
		// with 200, recording each line; CopyOnWriteArrayList lets the test thread read what the
		// server thread wrote.
		java.net.ServerSocket ss = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		java.util.List<String> seen = new java.util.concurrent.CopyOnWriteArrayList<>();
		Thread t = new Thread(() -> {
			try (java.net.Socket c = ss.accept()) {
				java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(c.getInputStream(), "ISO-8859-1"));
				c.getOutputStream().write("220 proxy\r\n".getBytes());
				for (String line; (line = in.readLine()) != null;) {
					seen.add(line);
					c.getOutputStream().write((line.startsWith("USER") ? "331 pass\r\n" : line.startsWith("PASS") ? "230 in\r\n" : "200 ok\r\n").getBytes());
				}
			} catch (java.io.IOException e) {
			}
		});
		t.start();
		System.setProperty("watt.net.ftpProxyHost", "127.0.0.1");
		System.setProperty("watt.net.ftpProxyPort", String.valueOf(ss.getLocalPort()));
		System.setProperty("watt.net.ftpProxyUser", "pu");
		System.setProperty("watt.net.ftpProxyPass", "pp");
		System.setProperty("watt.net.ftpProxyType", "2");
		try {
			FTPSession s = new FTPSession("ftp.x.test", 21, "joe", "secret", 0, false, 5000);
			assertTrue(s.isSignedOn());
			s.disconnect();
			t.join(5000);
			// With proxy type 2 the session signs on to the proxy with its own user first, then
			// sends USER as user@host for the target, followed by the target's password.
			assertEquals(java.util.Arrays.asList("USER pu", "PASS pp", "USER joe@ftp.x.test", "PASS secret", "TYPE A", "quit"), seen);
		} finally {
			for (String k : new String[] {"Host", "Port", "User", "Pass", "Type"})
				System.clearProperty("watt.net.ftpProxy" + k);
			FTPSession.proxyType = null;
			ss.close();
		}
	}
}
