/*
 * Stores a fixed set of key/value rows in a two-column array whose keys are fixed by init, with
 * values read and written by row index or by key. Every cursor it hands out starts from a
 * FixedDataCursor that reads and writes this object's data array directly; the hash, shared and
 * tree cursors wrap that cursor. init checks each row and resets the counter that nextID hands
 * out.
 */
package com.wm.data;

import java.io.Serializable;

public abstract class FixedData implements IData, Cloneable, Serializable {
	final private static boolean _debug = false;

	/**
	 * Column 0 holds each key, column 1 its value.
	 */
	Object[][] data;
	int _idx;

	protected FixedData() {
	}

	protected FixedData(Object[][] data) {
		init(data);
	}

	public Object clone() {
		try {
			FixedData clone = (FixedData) super.clone();
			// Fresh rows, so setting a value on the clone leaves this object's rows alone; the
			// values are the same references.
			clone.data = new Object[data.length][2];
			for (int i = 0; i < data.length; i++) {
				clone.data[i][0] = data[i][0];
				clone.data[i][1] = data[i][1];
			}

			return clone;
		} catch (CloneNotSupportedException e) {
			// Should never get here
		}
		return null;
	}

	protected static Object[][] createData(int size) {
		return new Object[size][2];
	}

	public final Object get(int index) {
		return data[index][1];
	}

	protected final Object get(String key) {
		int index = indexOf(data, key);
		if (index > -1) {
			return data[index][1];
		}
		return null;
	}

	public final IDataCursor getCursor() {
		return new FixedDataCursor(this);
	}

	public final IDataHashCursor getHashCursor() {
		return HashCursor.create(getCursor());
	}

	public final IDataIndexCursor getIndexCursor() {
		return new FixedDataCursor(this);
	}

	static protected int getLastIndex() {
		return -1;
	}

	public final IDataSharedCursor getSharedCursor() {
		return DataSharedCursorEmulator.create(getCursor());
	}

	public final IDataTreeCursor getTreeCursor() {
		return TreeCursor.create(getCursor());
	}

	void illegal(String msg) throws IllegalArgumentException {
		throw new IllegalArgumentException(msg);
	}

	private final static int indexOf(Object[][] data, String key) {
		for (int i = 0; i < data.length; i++) {
			// The first matching row wins, so under duplicate keys later rows can't be reached by
			// key; a null key argument throws NullPointerException.
			if (((String) data[i][0]).intern() == key.intern()) {
				return i;
			}
		}
		return -1;
	}

	public final void init(Object[][] data) throws IllegalArgumentException {
		if (data == null) {
			throw new IllegalArgumentException("data cannot be null");
		}

		_idx = 0;
		for (int i = 0; i < data.length; i++) {
			if (data[i].length != 2) {
				illegal("data rows must be 2 wide");
			}
			if (data[i][0] == null) {
				illegal("keys cannot be null");
			}
		}
		this.data = data;
	}

	/**
	 * d1's rows come first: merging 2 and 3 rows gives 5, with d2's first row at index 2;
	 * duplicate keys are kept.
	 */
	public static Object[][] merge(Object[][] d1, Object[][] d2) {
		int d1l = d1.length;
		int d2l = d2.length;
		int tl = d1l + d2l;
		Object[][] d3 = new Object[tl][2];

		for (int i = 0; i < d1l; i++) {
			d3[i][0] = d1[i][0];
			d3[i][1] = d1[i][1];
		}
		for (int i = 0; i < d2l; i++) {
			d3[i + d1l][0] = d2[i][0];
			d3[i + d1l][1] = d2[i][1];
		}
		return d3;
	}

	/**
	 * Returns then increments: the first call after init yields 0.
	 */
	public final int nextID() {
		return _idx++;
	}

	public final void set(int index, Object val) {
		data[index][1] = val;
	}

	protected final void set(String key, Object val) {
		int index = indexOf(data, key);
		if (index > -1) {
			data[index][1] = val;
		}
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(">>>FixedData:");
		if (data != null) {
			for (int i = 0; i < data.length; i++) {
				if (i > 0) {
					sb.append(",");
				}
				sb.append(data[i][0]);
				sb.append("=");
				sb.append(data[i][1]);
			}
		}
		sb.append("<<<");
		return sb.toString();
	}
}
