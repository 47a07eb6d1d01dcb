/*
 * Drives the template reporter through its directives and checks the exact text it renders: value,
 * loop, switch, scope, include, invoke, bundle and message. Templates come either from files
 * written into a temporary folder and found by name and directory, or from template text passed
 * straight to the constructor. Input is an IData or Values record. The expected strings pin down
 * edge cases: a missing value renders empty, a missing message key prints the key, a failed invoke
 * falls to its onerror part, and a failing output stream surfaces its IOException.
 */
package com.wm.util.template;

import static org.junit.Assert.*;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.InMemoryNamespace;
import com.wm.util.Values;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReporterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes the text as UTF-8 under the temporary root, so a reporter built with that root as its
	 * directory can find it by name.
	 */
	private File template(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	@Test
	public void rendersValuesLoopsSwitchScopeAndInclude() throws Exception {
		template("inc.txt", "[inc %value who%]");
		// Read against the expected text: the comment part vanishes, and encode(xml) escapes the
		// ampersand. The second item has no qty, so only x prints. The loopsep text appears only
		// between tags. The switch picks the closed case, rename with -copy makes orderId print
		// 42, and null=none stands in for the missing $missing. A doubled %% gives one literal
		// percent.
		template("report.txt", "%comment%not shown%end%"
				+ "Order %value id% for %value customer/name encode(xml)%\n"
				+ "%loop items%\n"
				+ "- %value sku% x%value qty%\n"
				+ "%end%\n"
				+ "%loop tags%%value%%loopsep ', '%%end +nl%\n"
				+ "%switch status%\n%case 'open'%OPEN\n%case 'closed'%CLOSED\n%case%OTHER\n%end%\n"
				+ "%rename id orderId -copy%%value orderId%|%value $missing null=none%\n"
				+ "%scope customer%%value name%%end%|100%% %include inc.txt%\n");
		IData customer = IDataFactory.create(new Object[][] { { "name", "A&B" } });
		IData[] items = { IDataFactory.create(new Object[][] { { "sku", "S1" }, { "qty", "2" } }),
				IDataFactory.create(new Object[][] { { "sku", "S2" } }) };
		IData in = IDataFactory.create(new Object[][] { { "id", "42" }, { "customer", customer }, { "items", items },
				{ "tags", new String[] { "x", "y", "z" } }, { "status", "closed" }, { "who", "me" } });

		Reporter r = new Reporter("report.txt", tmp.getRoot(), "UTF-8", in);
		String out = new String(r.reportIData(in), "UTF-8").replace("\r", "");
		assertEquals("Order 42 for A&amp;B\n"
				+ "- S1 x2\n"
				+ "- S2 x\n"
				+ "x, y, z\n"
				+ "CLOSED\n"
				+ "42|none\n"
				+ "A&B|100% [inc me]", out);
	}

	@Test
	public void structLoopAndStringTemplate() throws Exception {
		Values v = new Values(new Object[][] { { "a", "1" }, { "$p", "hidden" }, { "b", "2" } });
		// -struct walks the record's keys with $key naming the current one, and -excludeprivate
		// drops the $p entry, giving a=1;b=2;.
		Reporter r = new Reporter("%loop -struct -excludeprivate%%value $key%=%value%;%end%", (com.wm.util.coder.Codable) v);
		assertEquals("a=1;b=2;", new String(r.report(), "UTF-8"));

		// without a namespace the invoke fails and its onerror part is output
		String tmpl = "%invoke pub:add%sum=%value sum%%onerror%failed %value errorService%%end%"
				+ "%sysvar property(java.specification.version)%";
		r = new Reporter(tmpl, (com.wm.util.coder.Codable) v);
		assertEquals("failed pub:add" + System.getProperty("java.specification.version"), new String(r.report(), "UTF-8"));

		InMemoryNamespace ns = new InMemoryNamespace();
		ns.putService("pub:add", new InMemoryNamespace.Code() {
			public IData invoke(IData in) {
				int a = Integer.parseInt((String) ValuesEmulator.get(in, "a"));
				int b = Integer.parseInt((String) ValuesEmulator.get(in, "b"));
				return IDataFactory.create(new Object[][] { { "sum", Integer.toString(a + b) } });
			}
		});
		// The in-memory service reads a and b, which here are the record's 1 and 2, and returns
		// sum 3. The invoke part then prints sum=3 instead of its onerror text.
		r = new Reporter(tmpl, (com.wm.util.coder.Codable) v);
		r.setNamespace(ns);
		assertEquals("sum=3" + System.getProperty("java.specification.version"), new String(r.report(), "UTF-8"));
	}

	@Test
	public void includeTakesItsValuesAndAVariableName() throws Exception {
		// The second %value name% after the loop checks that name resolves to the included record
		// again once the loop has ended.
		template("row.txt", "[%value name%:%loop items%%value sku%%end%:%value name%]");
		// The first include takes sub as its values. The second reads the file name from which and
		// also passes sub, so both render inner, while the name printed before them stays outer.
		template("main.txt", "%value name% %include row.txt sub% %include -var which sub%");
		IData sub = IDataFactory.create(new Object[][] { { "name", "inner" },
				{ "items", new IData[] { IDataFactory.create(new Object[][] { { "sku", "S1" } }) } } });
		IData in = IDataFactory.create(new Object[][] { { "name", "outer" }, { "sub", sub }, { "which", "row.txt" } });
		Reporter r = new Reporter("main.txt", tmp.getRoot(), "UTF-8", in);
		assertEquals("outer [inner:S1:inner] [inner:S1:inner]", new String(r.reportIData(in), "UTF-8"));
	}

	@Test
	public void templateFoundByDirectoryNameOrWithoutDirectory() throws Exception {
		File f = template("t.txt", "id=%value id%");
		Values v = new Values(new Object[][] { { "id", "7" } });
		Reporter r = new Reporter("t.txt", tmp.getRoot().getPath(), v);
		assertEquals("id=7", new String(r.report(v), "UTF-8"));
		// With a null directory, the absolute path alone locates the template.
		r = new Reporter(f.getAbsolutePath(), (File) null, v, "UTF-8");
		assertEquals("id=7", new String(r.report(v), "UTF-8"));
	}

	@Test
	public void messageMissingFromTheBundleIsWrittenAsItsKey() throws Exception {
		File lib = tmp.newFolder("lib");
		Files.write(new File(lib, "msgs.properties").toPath(), "hi=Hello\n".getBytes("UTF-8"));
		tmp.newFolder("tpl");
		// msgs.properties sits in lib beside tpl rather than in tpl, and the expected Hello shows
		// it is still found. The unknown key nokey prints as itself.
		template("tpl/m.txt", "%bundle msgs%%message hi% %message nokey%%end%");
		IData in = IDataFactory.create();
		Reporter r = new Reporter("m.txt", new File(tmp.getRoot(), "tpl"), "UTF-8", in);
		assertEquals("Hello nokey", new String(r.reportIData(in), "UTF-8"));
	}

	@Test
	public void rowIndexPastAStringTableOutputsNothing() throws Exception {
		IData in = IDataFactory.create(new Object[][] { { "tags", new String[] { "x", "y", "z" } },
				{ "grid", new String[][] { { "a" }, { "b" } } } });
		// Inside the tags loop, grid is indexed by the loop position: rows 0 and 1 give a and b.
		// The third pass has no row, so only z and the semicolon are written.
		Reporter r = new Reporter("%loop tags%%value%%value grid%;%end%", "UTF-8");
		assertEquals("xa;yb;z;", new String(r.reportIData(in), "UTF-8"));
	}

	@Test
	public void failedWriteIsThrownByReportToOutput() throws Exception {
		// Every write throws, so the test checks that reportToOutput passes this IOException on to
		// the caller with its message intact.
		OutputStream full = new OutputStream() {
			public void write(int b) throws IOException {
				throw new IOException("disk full");
			}
		};
		try {
			new Reporter("id=%value id%", "UTF-8").reportToOutput(full, IDataFactory.create(new Object[][] { { "id", "7" } }));
			fail("write failure not reported");
		} catch (IOException expected) {
			assertEquals("disk full", expected.getMessage());
		}
	}
}
