/*
 * Starts RepositoryServer in a child JVM on a free local port and checks that this JVM, configured
 * as a remote client, reads, writes and locks entries through it. The server folder gets its
 * configuration from CreateFSRepositoryConfig run on a Repository.ini, plus a grant-all security
 * policy and a server.cnf; the client home gets a copy of the same repository2.cnf. stop kills the
 * child process and clears the cached repository and the home property.
 */
package com.wm.app.repo;

import static org.junit.Assert.*;

import com.wm.util.Values;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * RepositoryServer started from its main in a second JVM on 127.0.0.1; this JVM is its client
 * through Repository.getCurrent().
 */
public class RepositoryServerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Process server;

	@After
	public void stop() throws Exception {
		if (server != null)
			server.destroyForcibly().waitFor();
		RepositoryBase._repository = null;
		System.clearProperty("watt.server.homeDir");
	}

	@Test
	public void clientReadsWritesAndLocksThroughTheServer() throws Exception {
		int port;
		// Binding port 0 lets the system pick a free port, which is closed again so the server can
		// take it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File dir = tmp.newFolder("server");
		// The one server me is both the primary server and the whole cluster.
		RepositoryToolsTest.write(new File(dir, "Repository.ini"), "path=store\nremote=true\nserver=me\n"
			+ "me.hostname=127.0.0.1\nme.port=" + port + "\ncluster=me\nretrycount=40\nretrydelay=250\n");
		RepositoryToolsTest.run(dir, "", "com.wm.app.repo.CreateFSRepositoryConfig");
		RepositoryToolsTest.write(new File(dir, "repo.policy"), "grant { permission java.security.AllPermission; };\n");
		// server.cnf goes into the system properties: journal facility 67 (repository) is logged
		RepositoryToolsTest.write(new File(dir, "config/server.cnf"), "watt.debug2.facList=67\n");
		File client = tmp.newFolder("client");
		new File(client, "config").mkdir();
		// The client uses the same configuration, so it connects to the server on the chosen port.
		Files.copy(new File(dir, "config/repository2.cnf").toPath(), new File(client, "config/repository2.cnf").toPath());

		List<String> cmd = new ArrayList<String>();
		Collections.addAll(cmd, new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
			System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
			"-Djava.security.policy=repo.policy", "-Djava.rmi.server.hostname=127.0.0.1",
			"com.wm.app.repo.RepositoryServer");
		// Output and errors go to out.txt in the server folder, so the child cannot block on a
		// full pipe.
		server = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
			.redirectOutput(new File(dir, "out.txt")).start();

		// the client's findPrimaryServer waits (40 tries, 250 ms apart) until the server is bound
		System.setProperty("watt.server.homeDir", client.getPath());
		RepositoryBase._repository = null;
		Repository r = Repository.getCurrent();
		// Backed by RMIRepository, so the calls below go to the server.
		assertTrue(r.getObject() instanceof RMIRepository);
		final RepositoryContext ctx = r.createContext("orders");
		Values v = new Values();
		v.put("qty", "3");
		assertTrue(ctx.add("o1", v));
		// A second add of the same key returns false.
		assertFalse(ctx.add("o1", v));

		Values got = ctx.get("o1", RepositoryContext.EXCLUSIVE, -1);
		assertEquals("3", got.getString("qty"));
		// another thread is another transaction on the server: the entry is locked for it
		final boolean[] other = new boolean[2];
		Thread t = new Thread() {
			public void run() {
				// other[1] is set whether lockEntry returns or throws, so a thread still stuck
				// after the join fails the first assertion instead of passing as refused.
				try {
					other[0] = ctx.lockEntry("o1", RepositoryContext.EXCLUSIVE, 300);
					other[1] = true;
				} catch (RepositoryException e) {
					other[1] = true;
				}
			}
		};
		t.start();
		t.join(10000);
		assertTrue(other[1]);
		assertFalse(other[0]);
		got.put("qty", "4");
		// put writes the change while this thread still holds the lock; the entry is unlocked only
		// after it has been read back through a second handle.
		ctx.put("o1", got);

		RepositoryContext again = r.getContext("orders");
		assertEquals("orders", again.getKey());
		assertEquals("4", again.get("o1").getString("qty"));
		again.unlockEntry("o1");
		List<Object> names = Collections.list(r.keys());
		assertTrue(names.toString(), names.contains("orders") && names.contains("WmServers"));

		r.deleteContext("orders");
		assertFalse(r.contextExists("orders"));
		// The relative store path from the ini resolves against the server's working folder.
		assertTrue(new File(dir, "store/DirValuesHash.dat").exists());
		// The first file in the server's logs folder has to hold the registration message.
		File[] logs = new File(dir, "logs").listFiles();
		String log = new String(Files.readAllBytes(logs[0].toPath()));
		assertTrue(log, log.contains("[ISC.0067.0100C] Repository Server registered"));
	}
}
