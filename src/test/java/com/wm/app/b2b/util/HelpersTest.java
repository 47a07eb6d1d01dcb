/*
 * Exercises utility classes that need no server, either directly or, for RuleSet.main, in a child
 * JVM through RepositoryToolsTest.run. The console tests swap System.in and System.out for
 * in-memory streams holding scripted answers. They restore the originals in finally so later tests
 * and JUnit output are unaffected. The service-description test pushes a ClassInfo through
 * XMLCoder encode and decode and rebuilds it from the decoded values.
 */
package com.wm.app.b2b.util;

import static org.junit.Assert.*;

import com.wm.app.repo.RepositoryToolsTest;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.BasisRuntimeException;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * RuleSet, the console and text helpers, support and version information, and the Java service
 * descriptions.
 */
public class HelpersTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void ruleSetMainWritesReadsAndMatches() throws Exception {
		// RuleSet's main writes rs.txt in the working directory and prints the request and
		// response triggers it reads back.
		String out = RepositoryToolsTest.run(tmp.getRoot(), "", "com.wm.app.b2b.util.RuleSet");
		assertTrue(out, out.contains("Request action triggers:\nBeforeAction=tst:svc1 AfterAction=\n"
			+ "BeforeAction=tst:svc3 AfterAction=\n\nResponse action triggers:\n"
			+ "BeforeAction= AfterAction=tst:svc1\nBeforeAction= AfterAction=tst:svc2\n"));
		assertTrue(new File(tmp.getRoot(), "rs.txt").exists());

		// a /regex/ pattern; a pattern that does not compile falls back to wildcards
		Values in = new Values();
		in.put("reqUrl", "https://www.aol.com/x");
		// A pattern between slashes is a regular expression; here each ".." stands for the two
		// slashes after the scheme.
		assertTrue(new RuleSet.Match("reqUrl", "/^https?:..www\\.aol/").match(in, false));
		assertFalse(new RuleSet.Match("reqUrl", "/^ftp/").match(in, false));
		// "/(/" does not compile as a regex, so wildcard matching is used and the URL does not
		// match it.
		assertFalse(new RuleSet.Match("reqUrl", "/(/").match(in, false));
		// A key absent from the input fails to match even with the "*" wildcard.
		assertFalse(new RuleSet.Match("other", "*").match(in, false));
	}

	@Test
	public void textAndConsoleInput() throws Exception {
		String nl = System.getProperty("line.separator");
		// Tab-led text gains two tabs on every line and each line ends with the platform
		// separator; space-indented lines come back unchanged.
		assertEquals("\t\ta" + nl + "\t\t\tb" + nl, Text.indent("a\n\tb"));
		assertEquals("  a" + nl + "  b" + nl, Text.indent("  a\n  b"));
		// unindent removes the common two tabs and ends each line with the platform separator.
		assertEquals("a" + nl + "\tb" + nl, Text.unindent("\t\ta\n\t\t\tb\n"));

		IData d = IDataFactory.create();
		ValuesEmulator.put(d, "name", "old");
		ValuesEmulator.put(d, "list", new String[] { "x", "y" });
		InputStream oldIn = System.in;
		PrintStream oldOut = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// getInputs reads one line per field: "new" replaces name and "first" replaces only
		// element 0 of the list.
		System.setIn(new ByteArrayInputStream("new\nfirst\n".getBytes()));
		System.setOut(new PrintStream(b, true));
		try {
			GenUtil.getInputs(d);
			GenUtil.printRec(d, "rec");
		} finally {
			System.setIn(oldIn);
			System.setOut(oldOut);
		}
		assertEquals("new", ValuesEmulator.get(d, "name"));
		assertEquals("first", ((String[])ValuesEmulator.get(d, "list"))[0]);
		// Prompts are printed without a line break, so the list prompt follows the name prompt on
		// the same line; printRec then shows list[1] still "y".
		assertTrue(b.toString(), b.toString().contains("name = list = "));
		assertTrue(b.toString(), b.toString().contains("list[1] = y"));
	}

	@Test
	public void consoleInputSkipsNestedDocumentsAndEmptyLists() throws Exception {
		// The nested document and the empty array take no input, so the single line goes to name.
		// The same holds for IData and for Values.
		IData d = IDataFactory.create();
		ValuesEmulator.put(d, "doc", IDataFactory.create());
		ValuesEmulator.put(d, "list", new String[0]);
		ValuesEmulator.put(d, "name", "old");
		Values v = new Values(new Object[][] { { "doc", new Values() }, { "list", new String[0] }, { "name", "old" } });
		InputStream oldIn = System.in;
		PrintStream oldOut = System.out;
		System.setOut(new PrintStream(new ByteArrayOutputStream(), true));
		try {
			System.setIn(new ByteArrayInputStream("new\n".getBytes()));
			GenUtil.getInputs(d);
			System.setIn(new ByteArrayInputStream("newer\n".getBytes()));
			GenUtil.getInputs(v);
		} finally {
			System.setIn(oldIn);
			System.setOut(oldOut);
		}
		assertEquals("new", ValuesEmulator.get(d, "name"));
		assertEquals("newer", v.getString("name"));
	}

	@Test
	public void supportAndVersionInformation() throws Exception {
		IData app = IDataFactory.create();
		// The class path is split on File.pathSeparator and the plug-in array is listed one entry
		// per line.
		ValuesEmulator.put(app, "Classpath", "a.jar" + File.pathSeparator + "b.jar");
		ValuesEmulator.put(app, "Loaded Plug-ins", new String[] { "p1", "p2" });
		String text = new SupportInfo(app).toString(new StringBuffer());
		assertTrue(text, text.contains("Java Version: " + System.getProperty("java.version") + " (class file version "));
		assertTrue(text, text.contains("Classpath: a.jar\n") && text.contains(" b.jar\n"));
		assertTrue(text, text.contains("Loaded Plug-ins: p1\n") && text.contains(" p2\n"));
		assertFalse(text, text.contains("Path Separator"));

		// One version pair yields no feature text and the other the mismatch message.
		assertEquals("", new VersionInfo(9, 9).getFeatureInfo());
		assertEquals("This developer version and the server version do not work together.",
			new VersionInfo(7, 2).getFeatureInfo());
		// The code goes in brackets before the message and the argument is filled into the message
		// text.
		assertEquals("[BAC.0009.0031] Invalid pool bounds min-max:3:1.",
			new BasisRuntimeException("BAC.0009.0031", new String[] { "min-max:3:1" }).getMessage());
	}

	@Test
	public void serviceDescriptionsRoundTripWithEncodedSource() throws Exception {
		// The non-ASCII character in the method source checks that encoding and decoding preserve
		// it.
		MethodInfo m = new MethodInfo("run", "return \u00e9;", new String[] { "java.util.*" });
		ClassInfo c = new ClassInfo("Svc", "pkg", new String[] { "java.io.*" }, "Base", null, "int n;", new MethodInfo[] { m });
		Values v = c.getValues();
		// The shared source is stored in encoded form under "shared", not as plain text; reading
		// it back restores "int n;".
		assertEquals("aW50IG47", v.getString("shared"));
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		new XMLCoder().encode(b, v);
		ClassInfo back = new ClassInfo(new XMLCoder().decode(new ByteArrayInputStream(b.toByteArray())));
		assertEquals("int n;", back.getShared());
		assertEquals("Base", back.getExtend());
		assertEquals("run", back.getMethods()[0].getName());
		assertEquals("return \u00e9;", back.getMethods()[0].getSource());
		// Comparing "run" with "stop" gives a negative result.
		assertTrue(m.compare(new MethodInfo("stop", "", null), false, 0) < 0);
	}

	@Test
	public void methodImportsSurviveTheRoundTrip() {
		MethodInfo m = new MethodInfo("run", "", new String[] { "java.util.*" });
		// Imports must survive getValues and the constructor that takes those values.
		assertArrayEquals(new String[] { "java.util.*" }, new MethodInfo(m.getValues()).getImports());
	}
}
