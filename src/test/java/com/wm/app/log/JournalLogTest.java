/*
 * Tests the journal logging chain. A manager built by JournalLogFactory hands out producers, and
 * handlers created on that manager receive the entries those producers log, subject to each
 * handler's own level and product filters. Text handlers are checked by reading their files; the
 * binary FileEntry and FileJavaSer files are read back through their readers, which apply filters
 * of their own. Other tests cover failure notification, JournalLogger's static front end
 * (initialised with a producer and handler, reset with nulls), handlers whose file cannot be
 * opened, and handlers that write to standard output.
 */
package com.wm.app.log;

import static org.junit.Assert.*;

import com.wm.app.log.util.DailyFileMsgHandler;
import com.wm.app.log.util.FileEntryReader;
import com.wm.app.log.util.FileJavaSerHandler;
import com.wm.app.log.util.FileJavaSerReader;
import com.wm.app.log.util.FileMsgHandler;
import com.wm.app.repo.RepoLogHandler;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JournalLogTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds a handler from properties the way a configuration would: the type selects the handler
	 * class, and the file is placed in the temporary folder.
	 */
	JournalLogHandler handler(JournalLogManager mgr, String type, String file) throws Exception {
		Properties p = new Properties();
		p.setProperty(JournalLogFactory.HNDLR_TYPE, type);
		p.setProperty(JournalLogFactory.HNDLR_FILENAME, new File(tmp.getRoot(), file).getPath());
		return JournalLogFactory.createHandler(mgr, p);
	}

	static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void handlersWriteWhatReadersAndFiltersGiveBack() throws Exception {
		JournalLogManager mgr = JournalLogFactory.createManager(new Properties());
		JournalLogHandler msg = handler(mgr, "FileMsg", "msg.log");
		JournalLogHandler daily = handler(mgr, "DailyFileMsg", "daily.log");
		JournalLogHandler entry = handler(mgr, "FileEntry", "entry.bin");
		JournalLogHandler ser = handler(mgr, "FileJavaSer", "ser.bin");
		// msg keeps only entries at warning level or above, and daily keeps only product OTHER, so
		// the three entries split differently between the files.
		msg.setFilterLevel(JournalLogEntry.LEVEL_WARNING);
		daily.addFilterProductId("OTHER");

		JournalLogProducer pro = mgr.createProducer();
		// A fixed date, one day after the epoch, so the parameter array read back compares equal.
		Date when = new Date(86400000L);
		// The bundle name does not resolve, so the text handler writes a not-found notice followed
		// by the default text formatted with the parameters: {0} becomes x.
		pro.logEntry("no.such.Bundle", "PROD", 12, 3, JournalLogEntry.LEVEL_ERROR, "copied {0}", new Object[] { "x", 7, when });
		pro.logEntry("PROD", 12, 4, JournalLogEntry.LEVEL_DEBUG, "detail");
		pro.logEntry("OTHER", 7, 1, JournalLogEntry.LEVEL_INFO, "other");
		// destroy closes each handler so its file is complete before it is read.
		for (JournalLogHandler h : new JournalLogHandler[] { msg, daily, entry, ser })
			h.destroy();

		String text = read(new File(tmp.getRoot(), "msg.log"));
		assertTrue(text, text.contains("[PROD.0012.0003E] Message not found in \"no.such.Bundle\". copied x"));
		assertFalse(text, text.contains("detail"));
		assertFalse(text, text.contains("[OTHER.0007.0001I]"));
		// The daily handler writes under a name it computes, which is read back through
		// getFilename.
		String dailyText = read(new File(((DailyFileMsgHandler) daily).getFilename()));
		assertTrue(dailyText, dailyText.contains("[OTHER.0007.0001I]") && !dailyText.contains("PROD"));

		FileEntryReader er = new FileEntryReader(new FileInputStream(new File(tmp.getRoot(), "entry.bin")));
		// This filter is product PROD with major 12 only, so OTHER's entry is skipped and the
		// reader returns null after PROD's two entries.
		er.addFilterProductId("PROD", new int[] { 12 });
		JournalLogEntry e = er.nextEntry();
		assertEquals(3, e.getMinor());
		assertEquals("copied {0}", e.getDefaultText());
		// The parameters keep their types through the binary format: String, Integer and Date.
		assertArrayEquals(new Object[] { "x", 7, when }, e.getParms());
		assertEquals(4, er.nextEntry().getMinor());
		assertNull(er.nextEntry());

		FileJavaSerReader sr = new FileJavaSerReader(new FileInputStream(new File(tmp.getRoot(), "ser.bin")));
		// With an info level filter the debug entry is skipped, leaving PROD's error and OTHER's
		// info in order.
		sr.setFilterLevel(JournalLogEntry.LEVEL_INFO);
		assertEquals("PROD", sr.nextEntry().getProductId());
		assertEquals("OTHER", sr.nextEntry().getProductId());
		assertNull(sr.nextEntry());
	}

	@Test
	public void failuresReachTheListenerOnce() throws Exception {
		JournalLogManager mgr = JournalLogFactory.createManager(null);
		// Slot 0 takes the first failure and slot 1 any later one, so a null slot 1 proves the
		// listener was called once.
		final Exception[] seen = new Exception[2];
		mgr.registerFailureNotify(new JournalLogFailureListener() {
			public void notify(Exception e) {
				seen[seen[0] == null ? 0 : 1] = e;
			}
		});
		// A handler whose stream fails on every write; it is never kept in a variable, and the
		// failures below show that it receives entries once it is constructed on the manager.
		new FileMsgHandler(mgr, new OutputStream() {
			public void write(int b) throws IOException {
				throw new IOException("disk full");
			}
		});
		JournalLogProducer pro = mgr.createProducer();
		// Both entries fail to write, yet only the first failure reaches the listener.
		pro.logEntry(1, 1, "a");
		pro.logEntry(1, 2, "b");
		assertEquals("disk full", seen[0].getMessage());
		assertNull(seen[1]);
		try {
			Properties p = new Properties();
			// An unknown manager type is refused with a JournalLogException naming the property
			// and its value.
			p.setProperty(JournalLogFactory.MGR_TYPE, "Fancy");
			JournalLogFactory.createManager(p);
			fail();
		} catch (JournalLogException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("invalid property (log.managerType=Fancy)"));
		}
	}

	@Test
	public void journalLoggerFeedsTheHandlerAfterInit() throws Exception {
		JournalLogManager mgr = JournalLogFactory.createManager(null);
		JournalLogHandler h = handler(mgr, "FileMsg", "server.log");
		// Facility 67 is enabled through this property before init, so the critical entry on 67 is
		// written and the one on 68 is not.
		System.setProperty("watt.debug2.facList", "67");
		try {
			JournalLogger.init(mgr.createProducer(), h);
			JournalLogger.logCritical(99, 67, "crit");
			JournalLogger.logCritical(99, 68, "not enabled");
		} finally {
			System.clearProperty("watt.debug2.facList");
			// init with nulls detaches JournalLogger from this producer and handler so other tests
			// are not affected.
			JournalLogger.init(null, null);
			h.destroy();
		}
		String text = read(new File(tmp.getRoot(), "server.log"));
		// Critical entries carry the level letter C; the file ending in crit shows the facility 68
		// entry was never written.
		assertTrue(text, text.contains(".0067.0099C] "));
		assertTrue(text, text.trim().endsWith("crit"));
	}

	@Test
	public void selectingAllFacilitiesIsStored() throws Exception {
		JournalLogManager mgr = JournalLogFactory.createManager(null);
		JournalLogHandler h = handler(mgr, "FileMsg", "server.log");
		System.setProperty("watt.debug2.facList", "67");
		try {
			JournalLogger.init(mgr.createProducer(), h);
			Values in = new Values();
			in.put("facilityList", new String[] { "999" });
			// The chosen facility list is written back into watt.debug2.facList, replacing 67.
			JournalLogger.setSettings(in);
			assertEquals("999", System.getProperty("watt.debug2.facList").trim());
		} finally {
			System.clearProperty("watt.debug2.facList");
			JournalLogger.init(null, null);
			h.destroy();
		}
	}

	@Test
	public void handlersThatCannotOpenTheirFileLeaveTheProducerAlone() throws Exception {
		JournalLogManager mgr = JournalLogFactory.createManager(null);
		// Each of these file handler types throws JournalLogException when its directory does not
		// exist.
		for (String type : new String[] { "DailyFileMsg", "FileEntry", "FileJavaSer" }) {
			try {
				handler(mgr, type, "no/such/dir/x.log");
				fail(type);
			} catch (JournalLogException expected) {
			}
		}
		// The producer still logs without error after the failed creations.
		mgr.createProducer().logEntry(1, 1, "a");
	}

	@Test
	public void readersFilterOnAProductWithAllItsMajors() throws Exception {
		JournalLogManager mgr = JournalLogFactory.createManager(null);
		JournalLogHandler entry = handler(mgr, "FileEntry", "entry.bin");
		JournalLogHandler ser = handler(mgr, "FileJavaSer", "ser.bin");
		JournalLogProducer pro = mgr.createProducer();
		pro.logEntry("PROD", 12, 3, JournalLogEntry.LEVEL_ERROR, "mine");
		pro.logEntry("OTHER", 7, 1, JournalLogEntry.LEVEL_ERROR, "other");
		entry.destroy();
		ser.destroy();

		FileEntryReader er = new FileEntryReader(new FileInputStream(new File(tmp.getRoot(), "entry.bin")));
		// A product filter with no majors matches every major of PROD.
		er.addFilterProductId("PROD");
		assertEquals("mine", er.nextEntry().getDefaultText());
		assertNull(er.nextEntry());
		FileJavaSerReader sr = new FileJavaSerReader(new FileInputStream(new File(tmp.getRoot(), "ser.bin")));
		sr.addFilterProductId("PROD");
		assertEquals("mine", sr.nextEntry().getDefaultText());
		assertNull(sr.nextEntry());
	}

	@Test
	public void javaSerHandlerAppendsReadably() throws Exception {
		JournalLogManager mgr = JournalLogFactory.createManager(null);
		String file = new File(tmp.getRoot(), "ser.bin").getPath();
		JournalLogProducer pro = mgr.createProducer();
		// Two handler lifetimes append to one file; the reader has to return the entries of both
		// sessions in order.
		for (int i = 1; i <= 2; i++) {
			FileJavaSerHandler h = new FileJavaSerHandler(mgr, file, true);
			pro.logEntry("PROD", 1, i, JournalLogEntry.LEVEL_ERROR, "run " + i);
			h.destroy();
		}
		FileJavaSerReader sr = new FileJavaSerReader(new FileInputStream(file));
		assertEquals("run 1", sr.nextEntry().getDefaultText());
		assertEquals("run 2", sr.nextEntry().getDefaultText());
		assertNull(sr.nextEntry());
	}

	@Test
	public void handlersOnStandardOutLeaveItOpen() throws Exception {
		JournalLogManager mgr = JournalLogFactory.createManager(null);
		Properties p = new Properties();
		// No filename property is set, so this handler writes to standard output.
		p.setProperty(JournalLogFactory.HNDLR_TYPE, "FileMsg");
		PrintStream out = System.out;
		// System.out is swapped for a stream this test owns, so the test can check afterwards
		// whether destroying the handlers closed it.
		PrintStream mine = new PrintStream(new ByteArrayOutputStream(), true);
		System.setOut(mine);
		try {
			JournalLogFactory.createHandler(mgr, p).destroy();
			new RepoLogHandler(mgr, null, false, false).destroy();
		} finally {
			System.setOut(out);
		}
		mine.print("still open");
		// checkError stays false only while the stream still takes writes, which is what is
		// expected after both destroys.
		assertFalse(mine.checkError());
	}
}
