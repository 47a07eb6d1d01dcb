/*
 * Tests the transaction client TContext against one in-process server, which is started once per
 * class on a port it picks itself. Some tests run the TCTest command-line tool in a child JVM,
 * feed it a command script on standard input and check the merged output. Others call TContext
 * directly after TContext.init has set up a job directory and a tx.log under a temporary folder.
 * Both of those tests call TContext.shutdown(true) in finally, so the next test can init again.
 * The mail test instead sets up a journal log file, makes delivery fail with no job manager
 * running, and reads the log back.
 */
package com.wm.app.b2b.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.app.b2b.server.StandInServer;
import com.wm.app.repo.JournalLog;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TContextTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  static StandInServer server;
  static String host;

  @BeforeClass
  public static void start() throws Exception {
    server = new StandInServer(StandInServer.sampleNamespace());
    // The first argument 0 is paired with getPort below, which reports the port actually in use.
    server.start(0, -1);
    host = "127.0.0.1:" + server.getPort();
  }

  @AfterClass
  public static void stop() {
    server.stop();
  }

  @Test(timeout = 60000)
  public void tcTestCommandsRunAgainstTheServer() throws Exception {
    File dir = tmp.newFolder();
    // "tid" stands for the last tid; the arguments of set and data do not change it
    String commands = "chain nosuchtid\nset sample.math addInts\ndata num1 2\ndata num2 3\nstart\ninvoke tid\nstatus tid\nend tid\n"
        + "set sample.text reverse\ndata\ndata text abc\nstart\nsubmit tid\nretrieve tid block\nrmtid tid\nend tid\n"
        + "start\nchain tid\nfollowid tid\nend tid\nquit\n";
    // The script's first command chains to an unknown tid, so the output must start with the
    // Unknown transaction error and contain exactly one "Error". The later blocks invoke addInts
    // synchronously (value=5 and a DONE status), submit reverse and block on its result
    // (reversed=cba), and chain a fresh tid so followid prints a follow tid.
    String text = runTCTest(dir, commands);
    assertTrue(text, text.contains("value=5"));
    assertTrue(text, text.contains("DONE (2)"));
    assertTrue(text, text.contains("reversed=cba"));
    assertTrue(text, text.contains("No rmt id"));
    assertTrue(text, text.matches("(?s).*Follow tid=\\w+.*"));
    assertTrue(text, text.startsWith("Error: [ISC.0063.9141] [Tx] Unknown transaction\n"));
    // Splitting on "Error" and subtracting one counts its occurrences in the output.
    assertEquals(text, 1, text.split("Error").length - 1);
    // The child runs in dir, set by pb.directory, so its transaction log lands there.
    assertTrue(new File(dir, "tx.log").length() > 0);
  }

  @Test(timeout = 60000)
  public void tcTestSetAndDataAfterStartKeepTheTid() throws Exception {
    // set and data come after start here, and the invoke must still use them for the tid that
    // start opened.
    String text = runTCTest(tmp.newFolder(), "start\nset sample.math addInts\ndata num1 2\ndata num2 3\ninvoke tid\nend tid\nquit\n");
    assertTrue(text, text.contains("value=5"));
    assertFalse(text, text.contains("Error"));
  }

  /**
   * Runs TCTest with the same java binary and class path as the test, passing "-" while the script
   * goes to its standard input. Standard error is merged into the returned text, so error lines
   * can be asserted. The child must exit with status 0.
   */
  static String runTCTest(File dir, String commands) throws Exception {
    ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-Dwatt.tctest.server=" + host, "-cp", System.getProperty("java.class.path"),
        "com.wm.app.b2b.client.TCTest", "-");
    pb.directory(dir);
    pb.redirectErrorStream(true);
    Process p = pb.start();
    OutputStream in = p.getOutputStream();
    in.write(commands.getBytes("UTF-8"));
    // Closing standard input gives the tool end of input once the script's last line, quit, is
    // read.
    in.close();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    InputStream out = p.getInputStream();
    byte[] buf = new byte[4096];
    // The output is drained until end of stream before waitFor, so the child cannot stall on a
    // full output pipe.
    for (int n; (n = out.read(buf)) > 0;)
      bytes.write(buf, 0, n);
    assertEquals(0, p.waitFor());
    return bytes.toString("UTF-8");
  }

  @Test(timeout = 60000)
  public void guaranteedDeliveryThroughTheJobManager() throws Exception {
    System.setProperty("watt.server.homeDir", tmp.getRoot().getPath());
    TContext.init(tmp.newFolder("jobs").getPath(), new File(tmp.getRoot(), "tx.log").getPath());
    try {
      TContext tc = new TContext();
      tc.connect(host, "Administrator", "manage");
      String tid = tc.startTx(3);
      // A fresh tid reports NEW; after invokeTx returns the sum it reports DONE.
      assertEquals("NEW", tc.getTxStatus(tid));
      assertEquals("11", tc.invokeTx(tid, "sample.math", "addInts", new Values(new Object[][] { { "num1", "5" }, { "num2", "6" } })).getString("value"));
      assertEquals("DONE", tc.getTxStatus(tid));
      tc.endTx(tid);

      try {
        // Passing a tid string chains the new transaction to it; an unknown tid throws a
        // ServiceException carrying the coded message.
        tc.startTx("nosuchtid");
        fail("chained to an unknown job");
      } catch (ServiceException e) {
        assertEquals("[ISC.0063.9141] [Tx] Unknown transaction", e.getMessage());
      }
      String first = tc.startTx(3);
      String chained = tc.startTx(first, 3);
      assertEquals(first, tc.getChainedTxId(chained));
      tc.submitTx(chained, "sample.text", "reverse", new Values(new Object[][] { { "text", "later" } }));
      // Before its predecessor has run, the chained transaction has no result, so a non-blocking
      // retrieve returns null.
      assertNull(tc.retrieveTx(chained, false));
      tc.submitTx(first, "sample.util", "fail", new Values(new Object[][] { { "message", "out of stock" } }));
      try {
        // The failing service's message comes back as the ServiceException text from a blocking
        // retrieve.
        tc.retrieveTx(first, true);
        fail("no error");
      } catch (ServiceException e) {
        assertEquals("out of stock", e.getMessage());
      }
      // The chained job still completes after its predecessor failed, and afterwards it reports no
      // chained tid.
      assertEquals("retal", tc.retrieveTx(chained, true).getString("reversed"));
      assertNull(tc.getChainedTxId(chained));
      // getTxIds lists both open tids until endTx is called on them.
      Vector ids = new Vector();
      for (Enumeration e = tc.getTxIds(); e.hasMoreElements();)
        ids.addElement(e.nextElement());
      assertEquals(2, ids.size());
      assertTrue(ids.contains(first) && ids.contains(chained));
      tc.endTx(first);
      tc.endTx(chained);
      tc.disconnect();
    } finally {
      TContext.shutdown(true);
    }
  }

  @Test(timeout = 60000)
  public void aClosedContextLeavesTheManagerToALiveOne() throws Throwable {
    System.setProperty("watt.server.homeDir", tmp.getRoot().getPath());
    TContext.init(tmp.newFolder("jobs").getPath(), new File(tmp.getRoot(), "tx.log").getPath());
    try {
      TContext live = new TContext();
      live.connect(host, "Administrator", "manage");
      TContext done = new TContext();
      done.connect(host, "Administrator", "manage");
      // Repeated disconnects and an explicit finalize on the same context must leave the live
      // context able to start transactions.
      done.disconnect();
      done.disconnect();
      done.finalize();
      // refused while the live context holds the manager
      TContext.shutdown();
      assertEquals("NEW", live.getTxStatus(live.startTx(3)));
      live.disconnect();
    } finally {
      TContext.shutdown(true);
    }
  }

  @Test(timeout = 60000)
  public void failedAdministratorMailIsJournalled() throws Exception {
    File dir = tmp.newFolder("logs");
    // Logging writes to a file under dir and is not queued, so the entry is already in the file
    // when it is read at the end.
    System.setProperty("watt.server.log.queued", "false");
    System.setProperty("watt.debug2.facList", "37");
    JournalLog.init(new String[] { "-log", new File(dir, "server.log").getPath(), "-debug", "10" });
    JournalLogger.init(JournalLog.newProducer(), JournalLog.getHandler());
    // With an administrator address set, the failed delivery attempts a mail. The expected log
    // line shows that this attempt fails with ClassNotFoundException and is journalled.
    TContext.mailto = "admin@example.org";
    try {
      new TContext().startTx();
      fail("the job manager is not running");
    } catch (DeliveryException e) {
    } finally {
      // The static mail address, the journal log and both properties are reset, so later tests
      // start from the default state.
      TContext.mailto = null;
      JournalLog.unInit();
      System.clearProperty("watt.server.log.queued");
      System.clearProperty("watt.debug2.facList");
    }
    // listFiles()[0] relies on the log directory holding only the one log file.
    String text = new String(Files.readAllBytes(dir.listFiles()[0].toPath()), "UTF-8");
    assertTrue(text, text.contains("] Administrator mail: java.lang.ClassNotFoundException"));
  }
}
