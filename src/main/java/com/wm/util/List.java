/*
 * A growable Object array with a fill count, used in this package as a light Vector, for example
 * by JNDIReaderWriter to gather results. The elements are list[0..curPtr), and the backing array
 * doubles as soon as it fills, which keeps a free slot after the last element. contains compares
 * by reference only, while indexOf and removeElement also accept matches through equals.
 */
package com.wm.util;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.NoSuchElementException;

public class List implements Serializable {
	Object []list;
	int curPtr = 0;

	public List() {
		this(10);
	}

	public List(int size) {
		list = new Object[size];
	}

	public List(Enumeration e) {
		this();
		if (e == null) {
			return;
		}
		while (e.hasMoreElements()) {
			addElement(e.nextElement());
		}
	}

	public List(Object[] o) {
		this();
		if (o != null) {
			for (int i = 0; i < o.length; i++) {
				addElement(o[i]);
			}
		}
	}

	/**
	 * A zero-length array is replaced first, because doubling zero capacity would stay zero: new
	 * List(0) grows to 1 and then, after the first add, to 2.
	 */
	public void addElement(Object o) {
		if (list.length == 0) {
			list = new Object[1];
		}
		list[curPtr++] = o;
		if (curPtr >= list.length) {
			Object[] newlist = new Object[list.length * 2];
			System.arraycopy(list, 0, newlist, 0, list.length);
			list = newlist;
		}
	}

	/**
	 * This is the length of the backing array, which is larger than size() by at least one once
	 * anything has been added.
	 */
	public int capacity() {
		return list.length;
	}

	public boolean contains(Object o) {
		for (int i = 0; i < curPtr; i++) {
			if (list[i] == o) {
				return true;
			}
		}
		return false;
	}

	public void copyInto(Object[] o) {
		System.arraycopy(list, 0, o, 0, curPtr);
	}

	public Object elementAt(int index) {
		if (index >= 0 && index < curPtr) {
			return list[index];
		} else {
			throw new ArrayIndexOutOfBoundsException(index);
		}
	}

	public Enumeration elements() {
		return new ListEnumerator(this);
	}

	/**
	 * Throws ArrayStoreException if an element is not a String; null elements are copied as null.
	 */
	public String[] getStrings() {
		String s[] = new String[curPtr];
		copyInto(s);
		return s;
	}

	public int indexOf(Object o) {
		return indexOf(o, 0);
	}

	/**
	 * A null o matches a null slot through the reference test, because equals is called only on
	 * non-null elements.
	 */
	public int indexOf(Object o, int start) {
		for (int i = start; i < curPtr; i++) {
			Object c = list[i];
			if (c == o) {
				return i;
			}
			if ((c != null) && (c.equals(o))) {
				return i;
			}
		}
		return -1;
	}

	public final boolean isEmpty() {
		return (curPtr == 0);
	}

	public Object lastElement() {
		if (curPtr > 0) {
			return list[curPtr - 1];
		}
		throw new NoSuchElementException();
	}

	public void removeElement(Object o) {
		int index = indexOf(o);
		if (index >= 0) {
			removeElementAt(index);
		}
	}

	/**
	 * The shift reads list[i+1], which stays inside the array thanks to the free slot that
	 * addElement keeps.
	 */
	public void removeElementAt(int index) {
		if (curPtr > 0 && index >= 0 && index < curPtr) {
			if (index >= 0) {
				for (int i = index; i < curPtr; i++) {
					list[i] = list[i+1];
				}
			}
			curPtr--;
		} else {
			throw new ArrayIndexOutOfBoundsException(index);
		}
	}

	/**
	 * Only moves the count back; the slot still refers to the removed object.
	 */
	public Object removeLastElement() {
		if (curPtr > 0) {
			return list[--curPtr];
		}
		throw new NoSuchElementException();
	}

	public final void reset() {
		curPtr = 0;
	}

	public void setElementAt(Object o, int index) {
		if (index >=0 && index < curPtr) {
			list[index] = o;
		} else {
			throw new ArrayIndexOutOfBoundsException(index);
		}
	}

	public int size() {
		return curPtr;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer("{");

		for (int i = 0; i < curPtr; i++) {
			if (i < curPtr - 1) {
				sb.append(String.valueOf(list[i]) + ", ");
			} else {
				sb.append(list[i] == null ? "null" : list[i].toString());
			}
		}
		sb.append("}");
		return sb.toString();
	}

	/**
	Reduce the list size to nElems.  If nElems is greater than the current
	list size, no action taken.
	*/

	public final void truncate(int nElems) {
		// Negative counts and counts not below size() are ignored: with five elements, truncate(2)
		// keeps two and truncate(7) does nothing.
		if (nElems >= 0 && nElems < curPtr) {
			curPtr = nElems;
		}
	}
}
