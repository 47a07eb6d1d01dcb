/*
 * Exercises IDataCursor and its index, tree and hash variants over IDataFactory documents,
 * BasicData and FixedData. The tests pin down the order of entries after inserts and deletes,
 * keyed searches with duplicate and null keys, and where a cursor lands after a delete. The keys()
 * helper walks a document with a fresh cursor and joins its keys, so each expected order is
 * checked as a single string such as "abca".
 */
package com.wm.data;

import static org.junit.Assert.*;

import org.junit.Test;

public class CursorTest {

	/**
	 * A new cursor starts before the first entry, so the first next() lands on entry 0; destroy()
	 * releases the cursor once the walk is done.
	 */
	private static String keys(IData d) {
		StringBuffer sb = new StringBuffer();
		IDataCursor c = d.getCursor();
		while (c.next())
			sb.append(c.getKey());
		c.destroy();
		return sb.toString();
	}

	/** The same edits give the same order in the default IData and in BasicData. */
	@Test
	public void insertDeleteAndKeyedMoves() {
		IData[] all = { IDataFactory.create(), BasicData.create() };
		for (int i = 0; i < all.length; i++) {
			IData d = all[i];
			IDataCursor c = d.getCursor();
			// Starting empty, the two inserts give "bc", insertBefore at the first entry gives
			// "abc", and the insert after the last entry adds a second "a", which gives "abca".
			c.insertAfter("b", "2");
			c.insertAfter("c", "3");
			c.first();
			c.insertBefore("a", "1");
			c.last();
			c.insertAfter("a", "4");
			assertEquals("abca", keys(d));
			assertTrue(c.first("a"));
			assertEquals("1", c.getValue());
			// next("a") searches forward from the current entry, so it skips b and c and reaches
			// the second "a", which is also the last entry.
			assertTrue(c.next("a"));
			assertEquals("4", c.getValue());
			assertFalse(c.hasMoreData());
			assertTrue(c.last("b"));
			// Deleting an inner entry returns true and leaves the cursor on the entry that
			// followed it.
			assertTrue(c.delete());
			assertEquals("c", c.getKey());
			assertEquals("aca", keys(d));
			c.last();
			// Deleting the last entry still removes it, as the later "acn" shows, but returns
			// false and leaves the cursor on the entry before it.
			assertFalse(c.delete());
			assertEquals("c", c.getKey());
			// insertDataAfter adds an empty nested IData under "n", returns it and moves the
			// cursor onto it.
			IData nested = c.insertDataAfter("n");
			assertSame(nested, c.getValue());
			assertEquals("acn", keys(d));
			assertFalse(c.next());
			// After next() fails at the end, previous() lands on "n" again.
			assertTrue(c.previous());
			assertEquals("n", c.getKey());
			c.destroy();
		}
	}

	@Test
	public void cursorOnDeletedEntryMovesOn() {
		IData d = IDataFactory.create(new Object[][] { { "a", "1" }, { "b", "2" }, { "c", "3" } });
		IDataCursor c1 = d.getCursor();
		IDataCursor c2 = d.getCursor();
		c1.first("b");
		c2.first("b");
		// When c2 deletes the entry c1 stands on, c1's next() reaches "c", and previous() from
		// there skips the deleted "b" to reach "a".
		c2.delete();
		assertTrue(c1.next());
		assertEquals("c", c1.getKey());
		c1.previous();
		assertEquals("a", c1.getKey());
	}

	@Test
	public void indexTreeAndHashCursors() {
		IData d = IDataFactory.create(new Object[][] { { "x", "0" }, { "y", "1" }, { "z", "2" } });
		IDataIndexCursor ic = d.getIndexCursor();
		assertEquals(3, ic.count());
		// Positions are zero-based, so with three entries seek(3) fails.
		assertTrue(ic.seek(2));
		assertEquals("z", ic.getKey());
		assertTrue(ic.seek(0));
		assertEquals("x", ic.getKey());
		assertFalse(ic.seek(3));
		// Inserting after index 0 puts "w" at index 1 and shifts "y" to index 2, giving x, w, y,
		// z.
		ic.insertAfter("w", "new");
		assertEquals(4, ic.count());
		assertTrue(ic.seek(2));
		assertEquals("y", ic.getKey());

		IData outer = IDataFactory.create(new Object[][] { { "in", d }, { "after", "v" } });
		IDataTreeCursor tc = outer.getTreeCursor();
		assertTrue(tc.first());
		// down() enters the nested document before its first entry, so the following next()
		// reaches "x"; up() returns to "in", and up() at the top level fails.
		assertTrue(tc.down());
		assertTrue(tc.next());
		assertEquals("x", tc.getKey());
		assertTrue(tc.up());
		assertTrue(tc.next());
		assertEquals("after", tc.getKey());
		assertFalse(tc.up());

		IDataHashCursor hc = d.getHashCursor();
		assertTrue(hc.first("z"));
		// home() resets the hash cursor to the start, so next("x") can find an entry that lies
		// before "z".
		hc.home();
		assertTrue(hc.next("x"));
		assertEquals("0", hc.getValue());
	}

	static class Fixed extends FixedData {
		Fixed() {
			// Key "k" appears twice, which the keyed searches below need in order to tell first
			// from last.
			super(new Object[][] { { "k", "1" }, { "m", "2" }, { "k", "3" } });
		}
	}

	@Test
	public void fixedDataKeyedSearches() {
		IDataCursor c = new Fixed().getCursor();
		assertTrue(c.last("k"));
		assertEquals("3", c.getValue());
		assertTrue(c.previous("k"));
		assertEquals("1", c.getValue());
		assertFalse(c.last("nothing"));
		// FixedData still accepts an insert, and the cursor moves onto the new entry.
		c.insertAfter("m", "new");
		assertEquals("new", c.getValue());
	}

	@Test
	public void keyedSearchSkipsANullKey() {
		IDataCursor c = BasicData.create().getSharedCursor();
		// The first entry has a null key; first("a") passes over it, and last(null) finds it by
		// matching the null key.
		c.insertAfter(null, "0");
		c.insertAfter("a", "1");
		assertTrue(c.first("a"));
		assertEquals("1", c.getValue());
		assertTrue(c.last(null));
		assertEquals("0", c.getValue());
		c.destroy();
	}

	@Test
	public void fixedDataStopsBeforeTheFirstRow() {
		IDataCursor c = new Fixed().getCursor();
		assertTrue(c.last());
		int rows = 1;
		// The cap of 10 ends the loop even if previous() never fails; a count of 3 shows it fails
		// on the first row.
		while (c.previous() && rows < 10)
			rows++;
		assertEquals(3, rows);
	}

	@Test
	public void hashCursorSearchesBackFromTheEnd() {
		IData d = IDataFactory.create(new Object[][] { { "x", "0" }, { "y", "1" } });
		IDataHashCursor hc = d.getHashCursor();
		// The loop runs until next() fails at the end, and previous("x") then searches backwards
		// from there.
		while (hc.next())
			;
		assertTrue(hc.previous("x"));
		assertEquals("0", hc.getValue());
	}

	@Test
	public void indexCursorCountsDeletesAndClonesItsPosition() {
		IData d = IDataFactory.create(new Object[][] { { "x", "0" }, { "y", "1" }, { "z", "2" } });
		IDataIndexCursor ic = d.getIndexCursor();
		assertTrue(ic.seek(1));
		// The clone starts at the original's position, index 1.
		IDataIndexCursor clone = (IDataIndexCursor) ic.getCursorClone();
		assertEquals("y", clone.getKey());
		assertTrue(clone.seek(2));
		assertEquals("z", clone.getKey());
		// the last entry goes, though delete() answers false
		assertFalse(clone.delete());
		// Deleting "z" leaves two entries, and "y" keeps index 1.
		assertEquals(2, clone.count());
		assertTrue(clone.seek(1));
		assertEquals("y", clone.getKey());

		IDataIndexCursor empty = IDataFactory.create().getIndexCursor();
		// On an empty document, delete() returns false and the count stays 0.
		assertFalse(empty.delete());
		assertEquals(0, empty.count());
	}
}
