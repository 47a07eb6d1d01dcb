package com.wm.net.mime;

import com.wm.data.DataException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.List;

/**
 * A cursor over the doubly linked elements of a MimeData. When now is null, the cursor sits before
 * the first element, which is the home position.
 */
class DataCursor implements IDataCursor {
	DataElement now;
	MimeData data;

	DataCursor(DataElement now, MimeData data) {
		init(now,data);
	}

	private boolean _next(DataElement walk, String key) {
		while (true) {
			if (walk == null)
				return false;
			// Stored keys are never null because setKey rejects null. A null search key therefore
			// fails at the first element it meets and never scans further.
			if ((key == null || walk.key == null) && key != walk.key)
				return false;
			if (walk.key  == key || walk.key.equals(key))
				break;
			else
				walk = walk.next;
		}
		//if we click to here then we have something walk.key==key
		now = walk;
		return true;
	}
	private boolean _previous(DataElement walk, String key) {
		while (true) {
			if (walk == null)
				return false;
			if ((key == null || walk.key == null) && key != walk.key)
				return false;
			if (walk.key  == key || walk.key.equals(key))
				break;
			else
				walk = walk.prev;
		}
		//if we click to here then we have something walk.key==key
		now = walk;
		return true;
	}
	/**
	 * After deleting, the cursor moves to the following element, or to the preceding one if the
	 * deleted element was last. It returns true only when a following element existed.
	 */
	public boolean delete() {
		if (now == null)
			return false;
		DataElement hold = now;
		boolean more = (hold.next != null);
		if (more)
			now = hold.next;
		else
			now = hold.prev;
		hold.delete();
		return more;
	}

	/**
	 * The cursor is added to oldCursors at most once, and a repeated destroy does nothing.
	 */
	public void destroy() {
		if (data.oldCursors == null)
			data.oldCursors = new List();
		else if (data.oldCursors.contains(this))
			return;
		now = null;
		data.oldCursors.addElement(this);
	}

	public boolean first() {
		now = data.first;
		return now != null;
	}


	public boolean first(String key) {
		return _next(data.first,key);
	}

	/**
	 * The clone starts at the same element but moves independently, and both share the same data.
	 */
	public IDataCursor getCursorClone() {
		return new DataCursor(now, data);
	}

	/**
	 * Gets the key for the current node.
	 *
	 * @return the key for the current cursor, or
	 * null if the cursor is not on a node.
	 *
	 * @see #setKey
	 */
	public String getKey() {
		if (now == null)
			return (String)null;
		return now.key;
	}
	public DataException getLastError() {
		//no synchronization so no errors
		return null;
	}

	/**
	 * Gets the value for the current node.
	 *
	 * @return the object value for the current
	 * cursor, or null if the cursor is not on a node.
	 *
	 * @see #setValue
	 */
	public Object getValue() {
		if (now == null)
			return null;
		return now.value;
	}
	public boolean hasMoreData() {
		if (now == null) {
			if (data.first != null)
				return true;
			else
				return false;
		}
		else
			return now.next != null;
	}
	public boolean hasMoreErrors() {
		return false;
	}
	public void home() {
		now = null;
	}
	void init(DataElement now, MimeData data) {
		this.now = now;
		this.data = data;
	}
	/**
	 * key must not be null. A new "headers" value overwrites the first existing "headers" entry,
	 * and this cursor stays where it is.
	 */
	public void insertAfter(String key, Object value) {
		//an existing "headers" entry is replaced instead of adding another one
		if (key.equals("headers")) {
			IDataCursor idcS = data.getCursor();
			while (idcS.hasMoreData()) {
				idcS.next();
				if (idcS.getKey().equals("headers")) {
					idcS.setValue(value);
					return;
				}
			}
			idcS.destroy();
		}
		// From the home position this appends at the end, while insertBefore prepends at the
		// front.
		if (now != null)
			now = now.insertAfter(key,value);
		else {
			now = new DataElement(data,key, value);
			now.addToEnd();
		}
	}
	public void insertBefore(String key, Object value) {
		if (now != null)
			now = now.insertBefore(key,value);
		else {
			now = new DataElement(data,key, value);
			now.addToFront();
		}
	}
	public IData insertDataAfter(String key) {
		IData nd = MimeData.create();
		insertAfter(key,nd);
		return nd;
	}
	public IData insertDataBefore(String key) {
		IData nd = MimeData.create();
		insertBefore(key,nd);
		return nd;
	}
	public boolean last() {
		now = data.last;
		return now != null;
	}
	public boolean last(String key) {
		return _previous(data.last,key);
	}
	public boolean next() {
		DataElement newnow;
		if (now == null)
			newnow = data.first;
		else
			newnow = now.next;
		// At the end of the list, the cursor stays on the last element and returns false.
		if (newnow == null)
			return false;
		now = newnow;
		return now != null;
	}
	public boolean next(String key) {
		if (now == null)
			return _next(data.first,key);
		else
			return _next(now.next,key);
	}
	public boolean previous() {
		DataElement newnow = null;
		if (now == null)
			newnow = data.last;
		else
			newnow = now.prev;
		if (newnow == null)
			return false;
		now = newnow;
		return now != null;
	}
	public boolean previous(String key) {
		if (now == null)
			return _previous(data.last,key);
		else
			return _previous(now.prev,key);
	}
	public void setErrorMode(int errMode) {
		//no synchronization so no errors
		//no op
	}
	/**
	 * Sets the key for the current node.
	 *
	 * @param key The string key for the current node.
	 *
	 * @see #getKey
	 * @see #setValue
	 */
	public void setKey(String key) {
		if (now == null)
			return;
		now.setKey(key);
	}
	public void setValue(Object value) {
		if (now == null)
			return;
		now.value = value;
	}
	/**
	 * Debug label.
	 */
	public String toString() {
		if (now == null)
			return "IDataCursor:null";
		return "IDataCursor:"+now.key;
	}
}
