/*
 * Adds key searches to any IDataCursor by walking it with first, last, next and previous and
 * comparing each row's key with equals. first(key) and last(key) test the starting row itself,
 * while next(key) skips the current row.
 */
package com.wm.data;

public class HashCursor extends DataCursorWrapper implements IDataHashCursor {
	private HashCursor(IDataCursor cursor) {
		super(cursor);
	}

	public static IDataHashCursor create(IDataCursor cursor) {
		return new HashCursor(cursor);
	}

	public boolean first(String key) {
		first();
		if (getKey() == null) {
			return false;
		}
		do {
			if (getKey().equals(key)) {
				return true;
			}
		} while (next());
		return false;
	}

	public boolean last(String key) {
		last();
		if (getKey() == null) {
			return false;
		}
		do {
			if (getKey().equals(key)) {
				return true;
			}
		} while (previous());
		return false;
	}

	/**
	 * With no current row (getKey null, e.g. at home), the first row reached is tested; otherwise
	 * the current row is skipped so repeated calls find successive matches.
	 */
	public boolean next(String key) {
		if (getKey() == null) {
			if (!next()) {
				return false;
			}
			if (getKey().equals(key)) {
				return true;
			}
		}
		do {
			if (!next()) {
				return false;
			}
		} while (!getKey().equals(key));
		return true;
	}

	public boolean previous(String key) {
		// Like next(key): without a current row, the row previous() reaches is tested too.
		if (getKey() == null) {
			if (!previous()) {
				return false;
			}
			if (getKey().equals(key)) {
				return true;
			}
		}
		do {
			if (!previous()) {
				return false;
			}
		} while (!getKey().equals(key));
		return true;
	}

}
