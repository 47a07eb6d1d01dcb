/*
 * Checks that Trace loads a message dictionary and writes coded messages to a log file, filtered
 * by level and by enabled facilities. newTrace writes a dictionary with two facilities, builds a
 * Trace from the dictionary's base path, the log path and the properties, and sets the verbose
 * level. Each test then logs some codes and reads the log file back.
 */
package com.wm.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TraceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Trace newTrace(File log) throws Exception {
		// Trace gets the base path logstr and the locale en, and the dictionary is written as
		// logstr_en.txt; shortDictionary below follows the same pattern.
		File dict = new File(tmp.getRoot(), "logstr_en.txt");
		// A $ line starts a facility with its number, short name and description; the lines under
		// it give a code, a severity and text with {0}-style placeholders.
		Files.write(dict.toPath(), ("# test dictionary\n"
				+ "$ 1 ABC first facility\n"
				+ "105 3 Hello {0}\n"
				+ "106 9 Noise {0}\n"
				+ "$ 2 DEF second facility\n"
				+ "107 2 Failed {0} at {1}\n").getBytes("UTF-8"));
		Properties p = new Properties();
		p.setProperty("watt.debug.locale", "en");
		// Only facilities 1 and 2 are enabled, so facility 3 yields LOG_DISABLED_FAC below.
		p.setProperty("watt.debug2.facList", "1,2");
		Trace t = new Trace(new File(tmp.getRoot(), "logstr").getPath(), log.getPath(), p);
		t.setLevel(Trace.VERBOSE);
		return t;
	}

	@Test
	public void codedMessagesGoToTheLogFile() throws Exception {
		File log = new File(tmp.getRoot(), "server.log");
		Trace t = newTrace(log);
		assertTrue(t.isEnabled());
		t.log(105, 1, "Bob");
		// Code 106 has severity 9, which is still filtered out at the verbose level, so hidden is
		// not written.
		t.log(106, 1, "hidden");
		t.log(107, 2, "copy", "noon");
		// Code 999 is not in the dictionary, yet a line is written that lists its argument as Arg
		// 0.
		t.log(999, 2, "unknown");
		String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		// Each line shows the facility's short name and the code padded to four digits.
		assertTrue(text, text.contains("[B2BUNKW.ABC.0105] Hello Bob"));
		assertTrue(text, text.contains("[B2BUNKW.DEF.0107] Failed copy at noon"));
		assertFalse(text, text.contains("hidden"));
		assertTrue(text, text.contains(".0999] Arg 0: unknown"));
	}

	@Test
	public void levelsFacilitiesAndOneOffSeverity() throws Exception {
		File log = new File(tmp.getRoot(), "server.log");
		Trace t = newTrace(log);
		assertEquals(Trace.LOG_ENABLED, t.isLogEnabledForCode(105, 1));
		assertEquals(Trace.LOG_DISABLED_LEV, t.isLogEnabledForCode(106, 1));
		assertEquals(Trace.LOG_DISABLED_FAC, t.isLogEnabledForCode(105, 3));
		// a severity given with one call does not change the dictionary entry
		t.log(105, 1, Trace.VERBOSE, "once");
		t.setLevel(Trace.WARNING);
		// At WARNING, code 105 is still enabled with its dictionary severity of 3, so the earlier
		// VERBOSE call did not change it.
		assertEquals(Trace.LOG_ENABLED, t.isLogEnabledForCode(105, 1));
		t.setLevel(Trace.ERROR);
		// At ERROR the same code is filtered, so quiet is not written.
		t.log(105, 1, "quiet");
		// With every facility cleared, facility 2 is off too, so the message for code 107 is
		// dropped.
		t.setFacility(Trace.CLEAR_ALL_FACILITIES);
		t.log(107, 2, "a", "b");
		String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		assertTrue(text, text.contains("Hello once"));
		assertFalse(text, text.contains("quiet"));
		assertFalse(text, text.contains("Failed a"));
	}

	@Test
	public void dictionaryLinesWithoutSeverityOrTextAreSkipped() throws Exception {
		// Codes 108 and 109 lack a severity or text; they must be skipped without stopping the
		// load, so 110 after them still works.
		File dict = new File(tmp.getRoot(), "short_en.txt");
		Files.write(dict.toPath(), ("$ 1 ABC first facility\n"
				+ "108\n"
				+ "109 2\n"
				+ "110 2 After {0}\n").getBytes("UTF-8"));
		Properties p = new Properties();
		p.setProperty("watt.debug.locale", "en");
		p.setProperty("watt.debug2.facList", "1");
		File log = new File(tmp.getRoot(), "server.log");
		Trace t = new Trace(new File(tmp.getRoot(), "short").getPath(), log.getPath(), p);
		t.setLevel(Trace.VERBOSE);
		t.log(110, 1, "skip");
		String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		assertTrue(text, text.contains("[B2BUNKW.ABC.0110] After skip"));
	}
}
