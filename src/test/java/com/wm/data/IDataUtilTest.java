/*
 * Checks IDataUtil helpers together with Values and Table: the output IDataUtil.main prints,
 * counting, typed reads with defaults, merging, deep cloning and equality, slash paths with
 * indexes, renaming, negative index reads, and sorting documents by a date key.
 */
package com.wm.data;

import static org.junit.Assert.*;

import com.wm.util.Table;
import com.wm.util.Values;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class IDataUtilTest {

	@Test
	public void mainPutsRemovesAndCounts() {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// main prints to System.out, so the output is captured and the old stream is restored in
		// finally even when main throws.
		System.setOut(new PrintStream(out, true));
		try {
			IDataUtil.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		// Splitting on an optional carriage return accepts both line ending styles.
		String[] lines = out.toString().trim().split("\\r?\\n");
		assertEquals("1232", lines[0]);
		assertTrue(lines[1], lines[1].endsWith(":a=d,b=b,c=c,int=1232<<<"));
		assertEquals("4", lines[2]);
	}

	@Test
	public void documentHelpers() throws Exception {
		IData doc = IDataFactory.create(new Object[][] { { "a", "1" }, { "n", null }, { "b", "x" } });
		IDataCursor c = doc.getCursor();
		// Three keys give a size of 2, so the entry whose value is null is not counted.
		assertEquals(2, IDataUtil.size(c));
		assertEquals(1, IDataUtil.getInt(c, "a", -1));
		// "x" does not parse as an int, so the given default of -1 comes back.
		assertEquals(-1, IDataUtil.getInt(c, "b", -1));
		IDataUtil.put(c, "inner", IDataFactory.create(new Object[][] { { "k", new String[] { "p", "q" } } }));

		IData src = IDataFactory.create(new Object[][] { { "b", "y" }, { "z", "new" } });
		// Merge overwrites "b" in place and appends "z" at the end; the expected keys leave out
		// "n", the entry whose value is null.
		IDataUtil.merge(src, doc);
		assertEquals("y", ValuesEmulator.get(doc, "b"));
		assertEquals("new", ValuesEmulator.get(doc, "z"));
		assertArrayEquals(new String[] { "a", "b", "inner", "z" }, ValuesEmulator.getKeys(doc));

		IData deep = IDataUtil.deepClone(doc);
		assertTrue(IDataUtil.equals(doc, deep));
		IData inner = (IData) ValuesEmulator.get(deep, "inner");
		// The deep clone gets its own nested IData, so changing "k" in the clone breaks equality
		// with the original.
		assertNotSame(ValuesEmulator.get(doc, "inner"), inner);
		ValuesEmulator.put(inner, "k", "changed");
		assertFalse(IDataUtil.equals(doc, deep));
	}

	@Test
	public void valuesPathsAndTable() {
		Values v = new Values();
		// The index in b[2] is zero-based, so the path creates an array b of three elements, with
		// "c" inside its third one.
		v.putNode("a/b[2]/c", "deep");
		assertEquals("deep", v.getNode("a/b[2]/c"));
		assertEquals(3, ((Object[]) v.getNode("a/b")).length);

		Table t = new Table(new String[] { "name", "qty" });
		t.addRow(new Object[] { "x", "1" });
		t.addRow(new Object[] { "y", "2" });
		assertEquals(2, t.getRowCount());
		// getRow is zero-based, so row 1 is the second row added.
		assertEquals("2", t.getRow(1).get("qty"));
	}

	@Test
	public void valuesRenameToTheSameKeyAndNegativeIndex() {
		Values v = new Values(new Object[][] { { "a", "1" }, { "b", "2" } });
		// Renaming a key to itself keeps its value.
		v.renameKey("a", "a");
		assertEquals("1", v.get("a"));
		// A negative index reads as null rather than throwing.
		assertNull(v.get(-1));
	}

	@Test
	public void timeSortOrdersByInstantAcrossDigitCountAndSign() {
		String[] dates = { "01/01/2005", "01/01/1965", "01/01/1999", "01/01/1969" };
		IData[] docs = new IData[dates.length];
		for (int i = 0; i < dates.length; i++)
			docs[i] = IDataFactory.create(new Object[][] { { "d", dates[i] } });
		// Each date is parsed with the pattern and sorted by instant, so 1965 and 1969, both
		// before the epoch, must precede 1999 and 2005; with the final false argument the order
		// comes out ascending.
		IData[] sorted = IDataUtil.sortIDataArrayByKey(docs, "d", IDataUtil.COMPARE_TYPE_TIME, "MM/dd/yyyy", false);
		String[] got = new String[sorted.length];
		for (int i = 0; i < sorted.length; i++)
			got[i] = (String) ValuesEmulator.get(sorted[i], "d");
		assertArrayEquals(new String[] { "01/01/1965", "01/01/1969", "01/01/1999", "01/01/2005" }, got);
	}
}
