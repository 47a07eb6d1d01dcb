package com.wm.data;

/**
 * index -1 is the home position before the first row. getKey and getValue return null whenever
 * index is outside the rows.
 */
final class FixedDataCursor implements IDataIndexCursor {
	final private static boolean _debug = false;

	FixedData id;
	int index;

	FixedDataCursor(FixedData id) {
		this.id = id;
		index = -1;
	}

	private boolean _next(int start, String key) {
		if (key == null) {
			id.illegal("illegal null key");
		}
		for (int i = start + 1; i < id.data.length; i++) {
			if (id.data[i][0].equals(key)) {
				index = i;
				return true;
			}
		}
		return false;
	}

	private boolean _previous(int start, String key) {
		if (key == null) {
			id.illegal("illegal null key");
		}

		for (int i = start - 1; i >= 0; i--) {
			if (id.data[i][0].equals(key)) {
				index = i;
				return true;
			}
		}
		return false;
	}

	public int count() {
		return id.data.length;
	}

	public boolean delete() {
		id.illegal("FixedData does not support delete");
		return false;
	}

	public void destroy() {
	}

	public boolean first() {
		index = (id.data.length > 0) ? 0 : -1;
		return (index >= 0);
	}

	public boolean first(String key) {
		return _next(-1, key);
	}

	public IDataCursor getCursorClone() {
		// Only the position is copied. Both cursors read and write the same FixedData rows.
		FixedDataCursor c = new FixedDataCursor(id);
		c.index = index;
		return c;
	}

	public String getKey() {
		String ret;
		if (index < 0 || index >= id.data.length) {
			ret = null;
		} else {
			ret = id.data[index][0].toString();
		}
		return ret;
	}

	public DataException getLastError() {
		return null;
	}

	public Object getValue() {
		Object ret;
		if (index < 0 || index >= id.data.length) {
			ret = null;
		} else {
			ret = id.data[index][1];
		}
		return ret;
	}

	public boolean hasMoreData() {
		return (index + 1) < id.data.length;
	}

	public boolean hasMoreErrors() {
		return false;
	}

	public void home() {
		index = -1;
	}

	public void insertAfter(String key, Object value) {
		// Nothing is inserted. The value only overwrites an existing row with this key, and an
		// unknown key is ignored. The cursor still moves.
		next();
		if (keyMatch(key)) {
			setValue(value);
		}
	}

	public void insertBefore(String key, Object value) {
		previous();
		if (keyMatch(key)) {
			setValue(value);
		}
	}

	public IData insertDataAfter(String key) {
		next();
		if (keyMatch(key)) {
			return (IData) getValue();
		}
		return null;
	}

	public IData insertDataBefore(String key) {
		previous();
		if (keyMatch(key)) {
			return (IData) getValue();
		}
		return null;
	}

	boolean keyMatch(String key) {
		if (key == null) {
			id.illegal("illegal null key");
		}
		// optimize for case when performed right after next/previous
		if (key.equals(getKey())) {
			return true;
		}

		for (int i = 0; i < id.data.length; i++) {
			if (id.data[i][0].equals(key)) {
				index = i;
				return true;
			}
		}
		return false;
	}

	public boolean last() {
		index = id.data.length - 1;
		return (index >= 0);
	}

	public boolean last(String key) {
		return _previous(id.data.length, key);
	}

	public boolean next() {
		boolean ret;
		if (hasMoreData()) {
			index++;
			ret = true;
		} else {
			ret = false;
		}
		return ret;
	}

	public boolean next(String key) {
		return _next(index, key);
	}

	public boolean previous() {
		boolean ret;
		// From home this wraps to the last row. It returns false on the first row or when there
		// are no rows.
		if (index > 0) {
			index--;
			ret = true;
		} else if (index == 0) {
			ret = false;
		} else {
			index = id.data.length - 1;
			ret = (index >= 0);
		}
		return ret;
	}

	public boolean previous(String key) {
		return _previous(index, key);
	}

	/**
	 * Seek directly to an arbitrary position within this cursor. Upon completion, getKey() should return the label located
	 * <code>index</code> positions away from the beginning of the cursor, and getValue() should return that label's value.
	 * 
	 * @param index
	 *            The index to seek to.
	 * @return true once the position is set.
	 * @exception IllegalArgumentException
	 *                The index is less than zero or greater than the number of entries.
	 */
	public boolean seek(int index) {
		// An index equal to count() is accepted, and getKey and getValue then return null.
		if ((index < 0) || (index > id.data.length)) {
			id.illegal(new StringBuffer("index of of bounds: ").append(index).toString());
		}
		this.index = index;
		return true;
	}

	public void setErrorMode(int m) {
	}

	public void setKey(String key) {
		if (key == null) {
			id.illegal("Null keys not supported");
		}
		id.data[index][0] = key;
	}

	public void setValue(Object value) {
		// There is no bounds check, so the cursor must be on a row. At home this throws
		// ArrayIndexOutOfBoundsException.
		id.data[index][1] = value;
	}

}
