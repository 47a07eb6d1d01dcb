/*
 * Checks com.wm.util's List, IntegerList and BooleanList, whose indexed access at or past the size
 * throws ArrayIndexOutOfBoundsException and which grow from zero capacity, and FastHash.contains,
 * which searches values.
 */
package com.wm.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class CollectionsTest {
	@Test
	public void listsRefuseIndicesPastTheirSize() {
		List l = new List(new Object[] { "a", "b" });
		// 2 equals the size of the list, making it the first invalid index.
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> l.elementAt(2));
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> l.removeElementAt(2));
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> l.setElementAt("c", 2));
		// The failed calls left the list unchanged; toString writes the items in braces, separated
		// by a comma and a space.
		assertEquals("{a, b}", l.toString());
		IntegerList il = new IntegerList(new int[] { 1, 2 });
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> il.integerAt(2));
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> il.removeIntegerAt(2));
		// The value comes first and the index second, so 2 is the index that is out of range.
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> il.setIntegerAt(3, 2));
		assertEquals("{1, 2}", il.toString());
		BooleanList bl = new BooleanList();
		bl.addBoolean(true);
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> bl.booleanAt(1));
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> bl.setBooleanAt(true, 1));
		assertEquals(1, bl.size());
	}

	@Test
	public void listOfZeroCapacityGrows() {
		// Capacity 0 means the very first add has to grow the storage.
		List l = new List(0);
		l.addElement("a");
		l.addElement("b");
		assertEquals("{a, b}", l.toString());
		IntegerList il = new IntegerList(0);
		il.addInteger(1);
		il.addInteger(2);
		assertEquals("{1, 2}", il.toString());
		BooleanList bl = new BooleanList(0);
		bl.addBoolean(true);
		bl.addBoolean(false);
		assertFalse(bl.booleanAt(1));
	}

	@Test
	public void containsSkipsNullValues() {
		// The key-only constructor leaves k with a null value, which contains has to skip without
		// failing while it compares values.
		FastHash h = new FastHash(new Object[] { "k" });
		h.put("j", "v");
		assertTrue(h.contains("v"));
		assertFalse(h.contains("w"));
	}
}
