/*
 * Runs the repository command-line tools in child JVMs and checks their effects on files and
 * output. run starts a JVM with the test classpath in a given folder, feeds it a script on
 * standard input and returns its combined output; write, writeImport and readCnf prepare inputs
 * and read the written configuration, and RepositoryServerTest reuses run and write. The tests
 * cover a file repository set up by CreateFSRepositoryConfig and driven by RepositoryUtility
 * commands, the default configuration each tool writes, and a PostgreSQL repository that is
 * skipped when no database is reachable.
 */
package com.wm.app.repo;

import static org.junit.Assert.*;

import com.wm.util.Password;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;
import com.wm.util.queue.FSValuesHash;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * CreateFSRepositoryConfig and RepositoryUtility, each run from its main in a child JVM whose
 * working directory is a temporary folder.
 */
public class RepositoryToolsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Runs java [args] in dir with stdin as standard input; returns the output.
	 */
	public static String run(File dir, String stdin, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.add("-cp");
		cmd.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
		cmd.addAll(Arrays.asList(args));
		// Output goes to a temporary file in dir rather than a pipe, so a chatty child cannot
		// block; a new name per call keeps several runs in one folder apart.
		File log = File.createTempFile("out", ".txt", dir);
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(log).start();
		// Closing the input after the script gives the child end of file once it has read all the
		// commands.
		try (OutputStream in = p.getOutputStream()) {
			in.write(stdin.getBytes());
		}
		// A child still running after 60 seconds is killed, and the assertion below fails with
		// whatever it had printed.
		boolean ended = p.waitFor(60, TimeUnit.SECONDS);
		if (!ended)
			p.destroyForcibly().waitFor();
		// Read before the assertion so that a failure message carries the child's output.
		String out = new String(Files.readAllBytes(log.toPath()));
		assertTrue("still running: " + out, ended);
		return out;
	}

	static void write(File f, String text) throws Exception {
		try (FileOutputStream o = new FileOutputStream(f)) {
			o.write(text.getBytes());
		}
	}

	/**
	 * An export file (the format import reads) holding context "orders" with entries o1, o2.
	 */
	static void writeImport(File f) throws Exception {
		// A context is stored as one Values under its name, holding size and numbered keyN/valueN
		// pairs counted from 1: o1 holds qty 10 and o2 holds qty 20.
		FSValuesHash h = FSValuesHash.create(f.getPath());
		Values ctx = new Values();
		for (int i = 1; i <= 2; i++) {
			Values o = new Values();
			o.put("qty", String.valueOf(i * 10));
			ctx.put("key" + i, "o" + i);
			ctx.put("value" + i, o);
		}
		ctx.put("size", 2);
		h.put("orders", ctx);
		h.close();
	}

	static Values readCnf(File dir) throws Exception {
		return new XMLCoder().readFromFile(new File(dir, "config/repository2.cnf"));
	}

	@Test
	public void configWrittenByCreateIsUsedByUtility() throws Exception {
		File dir = tmp.getRoot();
		write(new File(dir, "my.ini"), "path=data/store\nremote=false\n");
		// -i names the ini file to read; the relative path data/store comes back in the platform's
		// separator form.
		run(dir, "", "com.wm.app.repo.CreateFSRepositoryConfig", "-i", "my.ini");
		assertEquals("data" + File.separator + "store", readCnf(dir).getString("path"));

		writeImport(new File(dir, "in.dat"));
		// One session's script: import, show o2, export everything, delete o1, list all, an
		// unknown command, then end.
		String out = run(dir, "import in.dat\ndisplay orders o2\nexport out.dat\ndelete orders o1\n"
			+ "display\nbogus\nend\n", "com.wm.app.repo.RepositoryUtility");
		assertTrue(out, out.contains("Importing entry [o2]"));
		assertTrue(out, out.contains("Entry [o2]") && out.contains("key=[qty], value=[20]"));
		assertTrue(out, out.contains("Deleted entry [o1] from context [orders]"));
		assertTrue(out, out.contains("Invalid command!"));
		// Only the listing after the delete is checked for o1, since the import output earlier
		// also names it.
		String listing = out.substring(out.lastIndexOf("Context [orders]"));
		assertFalse(out, listing.contains("Entry [o1]"));
		assertTrue(new File(dir, "data/store/DirValuesHash.dat").exists());
		// Using the configured store means the default WmRepository2 folder is never made.
		assertFalse(new File(dir, "WmRepository2").exists());

		// The export ran before the delete, so it still holds both entries.
		FSValuesHash exp = FSValuesHash.create(new File(dir, "out.dat").getPath());
		Values ctx = exp.get("orders");
		assertEquals(2, ctx.getInt("size"));
		exp.close();

		// a second session finds the contexts the first one stored
		out = run(dir, "delete orders\ndisplay orders\nend\n", "com.wm.app.repo.RepositoryUtility");
		assertTrue(out, out.contains("Deleted context [orders]"));
		assertTrue(out, out.contains("Could not obtain context orders"));
	}

	@Test
	public void utilityWritesDefaultConfigAndCreateWritesCluster() throws Exception {
		File dir = tmp.newFolder("a");
		// With no configuration present, the utility writes a local one whose path is
		// WmRepository2.
		String out = run(dir, "end\n", "com.wm.app.repo.RepositoryUtility");
		assertTrue(out, out.contains("Repository Utility"));
		Values cnf = readCnf(dir);
		assertEquals("WmRepository2", cnf.getString("path"));
		assertFalse(cnf.getBoolean("remote"));

		dir = tmp.newFolder("b");
		// s2 gives only a port, so its hostname comes out as localhost; the remote path defaults
		// to WmRepository and the port is taken from the server entry s1.
		write(new File(dir, "Repository.ini"), "remote=true\nserver=s1\ns1.hostname=127.0.0.1\n"
			+ "s1.port=7001\ncluster=s1, s2\ns2.port=7002\nretrycount=3\n");
		run(dir, "", "com.wm.app.repo.CreateFSRepositoryConfig");
		cnf = readCnf(dir);
		assertTrue(cnf.getBoolean("remote"));
		assertEquals("WmRepository", cnf.getString("path"));
		assertEquals(7001, cnf.getInt("port"));
		assertEquals(3, cnf.getInt("retrycount"));
		Values[] conns = cnf.getValuesArray("connections");
		assertEquals(2, conns.length);
		assertEquals("localhost", conns[1].getString("hostname"));
		assertEquals(7002, conns[1].getInt("port"));

		// -? prints the usage, which lists the -i option.
		assertTrue(run(dir, "", "com.wm.app.repo.CreateFSRepositoryConfig", "-?").contains("-i file"));
	}

	@Test
	public void utilityOnThePostgresRepository() throws Exception {
		String url = "jdbc:postgresql://127.0.0.1:5432/wmtest";
		try (Connection c = DriverManager.getConnection(url, "wmtest", "wmtest"); Statement s = c.createStatement()) {
			s.execute("DROP SCHEMA IF EXISTS wmtest CASCADE");
			s.execute("CREATE SCHEMA wmtest");
		} catch (SQLException e) {
			// Assume turns an unreachable database into a skipped test rather than a failure.
			Assume.assumeNoException("PostgreSQL on 127.0.0.1 is not reachable", e);
		}
		// the configuration is kept under the home folder; the utility runs from another folder
		File home = tmp.newFolder("home");
		new File(home, "config").mkdir();
		Values cnf = new Values();
		cnf.put("class", "com.wm.app.repo.RDBRepositoryConfig");
		cnf.put("driver", "org.postgresql.Driver");
		cnf.put("dburl", url);
		cnf.put("user", "wmtest");
		cnf.put("password", new Password("wmtest").getPasswd());
		cnf.put("maxconns", "4");
		cnf.put("minconns", "1");
		new XMLCoder().writeToFile(new File(home, "config/repository2.cnf"), cnf);
		File dir = tmp.newFolder("work");
		writeImport(new File(dir, "in.dat"));

		// The home folder reaches the child as a system property, while dir is its working folder
		// and holds in.dat.
		String homeDir = "-Dwatt.server.homeDir=" + home.getPath();
		// watt.repo.longvarbin=BYTEA sets the binary column type for PostgreSQL; it is passed on
		// both runs.
		run(dir, "import in.dat\nend\n", homeDir, "-Dwatt.repo.longvarbin=BYTEA", "com.wm.app.repo.RepositoryUtility");
		// A second JVM reads what the first imported, so the entries were stored in the database,
		// not in the process.
		String out = run(dir, "display orders\nend\n", homeDir, "-Dwatt.repo.longvarbin=BYTEA", "com.wm.app.repo.RepositoryUtility");
		assertTrue(out, out.contains("Entry [o1]") && out.contains("key=[qty], value=[20]"));
		// After importing the single context orders, the container table holds one row.
		try (Connection c = DriverManager.getConnection(url, "wmtest", "wmtest");
			ResultSet rs = c.createStatement().executeQuery("SELECT count(*) FROM \"WmRDBContainer\"")) {
			rs.next();
			assertEquals(1, rs.getInt(1));
		}
	}
}
