/*
 * Points the journal log at a temporary folder, runs Debug2.main and checks that the coded
 * messages it logs reach the log file, while a message that should be filtered out does not.
 * System properties changed for the run are put back in finally: cleared if they had no earlier
 * value, or reset to that value otherwise.
 */
package com.wm.util;

import static org.junit.Assert.*;

import com.wm.app.repo.JournalLog;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Debug2Test {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void codedMessagesReachTheJournalLogFile() throws Exception {
		File dir = tmp.newFolder("logs");
		// setProperty returns the earlier value, which restore puts back later.
		String queued = System.setProperty("watt.server.log.queued", "false");
		// Facilities 14 and 33 match the facility numbers in the message codes the assertions
		// expect.
		String facs = System.setProperty("watt.debug2.facList", "14,33");
		try {
			JournalLog.init(new String[] { "-log", new File(dir, "server.log").getPath(), "-debug", "10" });
			JournalLogger.init(JournalLog.newProducer(), JournalLog.getHandler());
			Debug2.main(new String[0]);
			// Must stay out of the file under this setup, as the final assertion checks.
			JournalLogger.log(5, JournalLogger.FAC_WMUTIL, JournalLogger.ERROR, "not enabled");
		} finally {
			// Runs in finally, so the log is released even if a step above throws, before the
			// folder is read.
			JournalLog.unInit();
			restore("watt.server.log.queued", queued);
			restore("watt.debug2.facList", facs);
		}
		File[] files = dir.listFiles();
		assertEquals(1, files.length);
		// The file name gets an eight-digit suffix, so it is checked against a pattern rather than
		// the name given in -log.
		assertTrue(files[0].getName(), files[0].getName().matches("server_\\d{8}\\.log"));
		String text = new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
		assertTrue(text, text.contains("[ISS.0014.0003D] Server Version 1, Build 1"));
		assertTrue(text, text.contains("[ISS.0033.0110D] Cluster member ABC, id BBB-AAA-111"));
		assertFalse(text, text.contains("Message not found"));
		assertTrue(text, text.contains("I'm OliveOyl"));
		assertFalse(text, text.contains("not enabled"));
	}

	private static void restore(String key, String value) {
		if (value == null)
			System.clearProperty(key);
		else
			System.setProperty(key, value);
	}
}
