package com.wm.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class CollectionsTest {
	@Test
	public void listsRefuseIndicesPastTheirSize() {
		List l = new List(new Object[] { "a", "b" });
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> l.elementAt(2));
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> l.removeElementAt(2));
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> l.setElementAt("c", 2));
		assertEquals("{a, b}", l.toString());
		IntegerList il = new IntegerList(new int[] { 1, 2 });
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> il.integerAt(2));
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> il.removeIntegerAt(2));
		assertEquals("{1, 2}", il.toString());
	}

	@Test
	public void listOfZeroCapacityGrows() {
		List l = new List(0);
		l.addElement("a");
		l.addElement("b");
		assertEquals("{a, b}", l.toString());
	}

	@Test
	public void containsSkipsNullValues() {
		FastHash h = new FastHash(new Object[] { "k" });
		h.put("j", "v");
		assertTrue(h.contains("v"));
		assertFalse(h.contains("w"));
	}
}
