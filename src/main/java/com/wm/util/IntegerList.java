/*
 * A growable int array with a fill count: the live values are list[0..curPtr), and the backing
 * array doubles as soon as it fills, so after any add at least one slot past the last value is
 * free. Searches, copies and removals all stop at curPtr. reset only drops the count and does not
 * clear the storage.
 */
package com.wm.util;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.NoSuchElementException;

public class IntegerList implements Serializable {
	int []list;
	int curPtr = 0;

	public IntegerList() {
		this(10);
	}

	public IntegerList(int size) {
		list = new int[size];
	}

	public IntegerList(Enumeration e) {
		this();
		if (e == null) {
			return;
		}
		while (e.hasMoreElements()) {
			addInteger(((Integer) e.nextElement()).intValue());
		}
	}

	public IntegerList(int[] o) {
		this();
		if (o != null) {
			for (int i = 0; i < o.length; i++) {
				addInteger(o[i]);
			}
		}
	}

	/**
	 * A zero-length array is replaced first, because doubling zero would never grow it. Growth
	 * follows the store: with capacity 2 holding one value, adding a second makes curPtr 2, and
	 * the array grows to 4.
	 */
	public void addInteger(int o) {
		if (list.length == 0) {
			list = new int[1];
		}
		list[curPtr++] = o;
		if (curPtr >= list.length) {
			int []newlist = new int[list.length * 2];
			System.arraycopy(list, 0, newlist, 0, list.length);
			list = newlist;
		}
	}

	/**
	 * The caller's array must hold at least size() ints.
	 */
	public void copyInto(int[] o) {
		System.arraycopy(list, 0, o, 0, curPtr);
	}

	public Enumeration elements() {
		return new IntegerListEnumerator(this);
	}

	public int indexOf(int o) {
		return indexOf(o, 0);
	}

	public int indexOf(int o, int start) {
		for (int i = start; i < curPtr; i++) {
			if (list[i] == o) {
				return i;
			}
		}
		return -1;
	}

	public int integerAt(int index) {
		if (index >= 0 && index < curPtr) {
			return list[index];
		} else {
			throw new ArrayIndexOutOfBoundsException(index);
		}
	}

	public final boolean isEmpty() {
		return (curPtr == 0);
	}

	public int lastInteger() {
		if (curPtr > 0) {
			return list[curPtr - 1];
		}
		throw new NoSuchElementException();
	}

	public void removeInteger(int o) {
		int index = indexOf(o);
		if (index >= 0) {
			removeIntegerAt(index);
		}
	}

	/**
	 * Shifts later values left by one; reading list[i+1] stays inside the array because addInteger
	 * always leaves a free slot past curPtr.
	 */
	public void removeIntegerAt(int index) {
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

	public final void reset() {
		curPtr = 0;
	}

	public void setIntegerAt(int o, int index) {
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
				sb.append(String.valueOf(list[i]));
			}
		}
		sb.append("}");
		return sb.toString();
	}
}
