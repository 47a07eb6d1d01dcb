package com.wm.data;

import com.wm.data.resources.BasicDataBundle;
import com.wm.util.List;

import java.util.ResourceBundle;

/**
 * A cursor that walks the linked list of key/value elements held by a
 * BasicData object.
 */
class OldDataCursor implements IDataCursor
{
	ResourceBundle bundle = BasicData.bundle;
	DataElement now;
	BasicData data;

	static final int ATBEGINNING = 0;
	static final int ATEND = 1;
	/**
	 * Only meaningful while now is null: it tells whether the cursor sits before the first pair or
	 * after the last, which next, previous and the inserts rely on.
	 */
	int nullInfo = ATBEGINNING;

OldDataCursor(DataElement now, BasicData data)
{
	super();
	init(now, data);
}

/**
 * Deletes the current key/value pair in the <code>IData</code> object. After a
 * successful delete operation, the cursor advances to the next key/value pair
 * if it exists; otherwise, the cursor is positioned at the last key/value pair 
 * in the <code>IData</code> object.
 *
 * @return <code>true</code> if the cursor is pointing to the next key/value
 *         pair after successfully deleting the current key/value pair;
 *         <code>false</code> if the cursor is pointing to previous key/value
 *         pair after successfully deleting the current key/value pair.
 */
public boolean delete()
{
	if (now == null)
		return false;
	// The cursor moves off the element before it is unlinked, preferring the following pair. If
	// the removed pair was the only one, now ends up null and nullInfo keeps its earlier value.
	DataElement hold = now;
	boolean more = (hold.next != null);
	if (more)
	{
		now = hold.next;
	}
	else
	{
		now = hold.prev;
	}
	hold.delete();
	return more;
}


/**
 * Returns an <code>IDataCursor</code> object back to the pool. Do not attempt
 * to use an <code>IDataCursor</code> object after it has been placed back in 
 * the pool. The behavior of a returned <code>IDataCursor</code> object is
 * undefined.
 */

public void destroy()
{
	synchronized(data)
	{
		// The pool list is created on first use. The contains check stops one cursor from entering
		// the pool twice, which would let two later clones share one instance.
		if (data.oldHashCursors == null)
			data.oldHashCursors = new List();
		else
			if (data.oldHashCursors.contains(this))
				return;
		// Clears the position so a pooled cursor holds no element of the data.
		now = null;
		data.oldHashCursors.addElement(this);
	}
}

/**
 * Sets the cursor to point to the first key/value pair in the container; if
 * the <code>IData</code> object is empty, <code>false</code> is returned.
 *
 * @return <code>true</code> if the cursor is set to the first key/value pair
 * in the <code>IData</code> object; <code>false</code> if the pipeline is
 * empty.
 */

public boolean first()
{
	// nullInfo is only updated when the data is empty.
	now = data.first;
	if (now == null)
		nullInfo = ATBEGINNING;
	return (now != null);
}

/**
 * Sets the cursor to point to the first key/value pair with key <i>key</i>; 
 * if a matching key is not found, <code>false</code> is returned.
 *
 * @param key search criteria to find the first matching key/value pair
 * in the <code>IData</code> object.
 * @return <code>true</code> if the cursor is set to the first pair with key
 * <i>key</i>; <code>false</code> if <i>key</i> is not found.
 */

public boolean first(String key)
{
	// On a miss the cursor is left after the last pair. A null key never matches.
	first();
	if (getKey() == null) return false;
	do
	{
		if (getKey().equals(key))
			return true;
	} while (next());
	return false;
}

/**
 * Returns a clone of an <code>IDataCursor</code> object, reusing a pooled
 * cursor when one is available. The clone is positioned at the same
 * key/value pair and references the same <code>IData</code> object.
 *
 * @return an <code>IDataCursor</code> object that references the same  
 *         <code>IData</code> object as the originally created
 *         <code>IDataCursor</code> object.
 */

public IDataCursor getCursorClone()
{
	OldDataCursor ret = null;

	// Reuses a pooled cursor when there is one. init overwrites its position and owner.
	if (data.oldHashCursors != null)
	{
		synchronized(data.oldHashCursors)
		{
			if (data.oldHashCursors.size() > 0)
			{
				ret = (OldDataCursor)data.oldHashCursors.removeLastElement();
			}
		}
	}
	if (ret == null)
	{
		ret = new OldDataCursor(now, data);
	}
	else
	{
		// When now is null, the clone is placed before the first pair whatever this cursor's
		// nullInfo is.
		ret.init(now, data);
	}
	return ret;
}

/**
 * Returns the key of the current key/value pair in the <code>IData</code> 
 * object.
 * @return the key of the current key/value pair in <code>IData</code> 
 *         or null if the cursor is not pointing to anything.
 */

public String getKey()
{
	return (now == null) ? null : now.key;
}

/**
 * This cursor collects no errors, so this always returns null.
 */
public DataException getLastError()
{
	return null;
}

/**
 * Returns the value of the current key/value pair in the <code>IData</code> 
 * object or null if the cursor is not pointing to anything.
 */

public Object getValue()
{
	return (now == null) ? null : now.value;
}

/**
 * Returns true if there is more data after the cursor position.
 *
 * @return <code>true</code> if there is more data.  <code>false</code> if the
 *          key/value pair the cursor is pointing to is the last key/value
 *          pair in <code>IData</code>.
 */

public boolean hasMoreData()
{
	// With no current pair, more data exists only before the first pair of a non-empty container.
	if (now == null)
	{
		if ((nullInfo != ATBEGINNING) || (data.first == null))
			return false;
		else
			return true;
	}
	return (now.next != null);
}

/**
 * This cursor collects no errors, so this always returns false.
 */
public boolean hasMoreErrors()
{
	return false;
}

/**
 * Sets the cursor to point to the location just before the first key/value
 * pair in the <code>IData</code> object.
 */
public void home()
{
	now = null;
	nullInfo = ATBEGINNING;
}

void init(DataElement now, BasicData data)
{
	this.now = now;
	this.data = data;
	if (now == null)
		nullInfo = ATBEGINNING;
}


/**
 * Inserts a key/value pair into the <code>IData</code> object following the 
 * current cursor position.
 *
 * @param key the key of the key/value pair to be inserted
 * @param value the value of the key/value pair to be inserted
 */
public void insertAfter(String key, Object value)
{
	if (key == null)
		throw new IllegalArgumentException(bundle.getString(BasicDataBundle.DATA_KEY_IS_NULL));
	// The new pair always becomes the current one. With no current pair, before-first inserts at
	// the front and after-last appends.
	if (now != null)
	{
		now = now.insertAfter(key, value);
	}
	else
	{
		now = new DataElement(data, key, value);
		if (nullInfo == ATBEGINNING)
			now.addToFront();
		else
			now.addToEnd();
	}
}

/**
 * Inserts a key/value pair into the <code>IData</code> object before the 
 * current cursor position.
 *
 * @param key the key of the key/value pair to be inserted
 * @param value the value of the key/value pair to be inserted
 */
public void insertBefore(String key, Object value)
{
	// Same placement rule as insertAfter.
	if (key == null)
		throw new IllegalArgumentException(bundle.getString(BasicDataBundle.DATA_KEY_IS_NULL));
	if (now != null)
	{
		now = now.insertBefore(key, value);
	}
	else
	{
		now = new DataElement(data, key, value);
		if (nullInfo == ATBEGINNING)
			now.addToFront();
		else
			now.addToEnd();
	}
}

/**
 * Inserts an empty {@link com.wm.data.IData} object into the
 * <code>IData</code> object following the current cursor position.
 *
 * @param key the key of the key/IData pair to be inserted
 */
public IData insertDataAfter(String key)
{
	// Checked here as well, so no nested IData is created for a rejected key.
	if (key == null)
		throw new IllegalArgumentException(bundle.getString(BasicDataBundle.DATA_KEY_IS_NULL));
	IData nd = BasicData.create();
	insertAfter(key, nd);
	return nd;
}

/**
 * Inserts an empty {@link com.wm.data.IData} object into the
 * <code>IData</code> object before the current cursor position.
 *
 * @param key the key of the key/IData pair to be inserted
 */
public IData insertDataBefore(String key)
{
	if (key == null)
		throw new IllegalArgumentException(bundle.getString(BasicDataBundle.DATA_KEY_IS_NULL));
	IData nd = BasicData.create();
	insertBefore(key, nd);
	return nd;
}

/**
 * Sets the cursor to point to the last key/value pair in the container; if
 * the <code>IData</code> object is empty, <code>false</code> is returned.
 *
 * @return true if the cursor is pointing to the last key/value pair in the 
 *         <code>IData</code> object; <code>false</code> if the pipeline is 
 *         empty.
 */
public boolean last()
{
	now = data.last;
	if (now == null)
		nullInfo = ATEND;
	return (now != null);
}

/**
 * Sets the cursor to point to the last key/value pair with <i>key</i>; 
 * if a matching key is not found, <code>false</code> is returned.
 *
 * @param key search criteria to find the last matching key/value pair
 * in the <code>IData</code> object.
 * @return <code>true</code> if the cursor is set to the last pair with key 
 * <i>key</i>; <code>false</code> if <i>key</i> is not found.
 */
public boolean last(String key)
{
	// On a miss the cursor is left before the first pair.
	last();
	if (getKey() == null) return false;
	do
	{
		if (getKey().equals(key))
			return true;
	} while (previous());
	return false;
}

/**
 * Advances the cursor one key/value pair to the right in an <code>IData</code> 
 * object.
 * If the cursor is currently pointing at the last key/value pair in the 
 * <code>IData</code> object, the cursor is positioned after the last key/value pair. 
 *
 * @return <code>true</code> is returned if the cursor has advanced 
 *         to another key/value pair.
 */
public boolean next()
{
	// From before the first pair this moves onto the first pair. From after the last pair it stays
	// put and returns false.
	if (now == null)
	{
		if (nullInfo != ATBEGINNING)
			return false;
		now = data.first;
	}
	else
	{
		now = now.next;
		if (now == null)
			nullInfo = ATEND;
	}
	return (now != null);
}

/**
 * Advances the cursor one key/value pair to the right in an <code>IData</code> 
 * object that has key <i>key</i>.
 *
 * @param key search criteria to find the next matching key/value pair in the 
 * <code>IData</code> object.
 * @return <code>true</code> if the cursor is set to the next key/value 
 *         pair with key <i>key</i>; <code>false</code> if <i>key</i> is not 
 *         found.
 */
public boolean next(String key)
{
	DataElement walk;
	// The search starts after the current pair, so the current pair itself is never matched.
	if (now == null)
	{
		if (nullInfo == ATBEGINNING)
			walk = data.first;
		else
			walk = null;
	}
	else
	{
		walk = now.next;
	}
	// Nothing to search, and the position is unchanged.
	if (walk == null)
		return false;
	for (; walk != null; walk = walk.next)
	{
		// The identity test comes first, then equals.
		if ((walk.key == key) || (walk.key.equals(key)))
		{
			now = walk;
			return true;
		}
	}
	// On a miss the current pair is kept. A cursor that was before the first pair ends up after
	// the last.
	nullInfo = ATEND;
	return false;
}

/**
 * Moves the cursor one key/value pair to the left in an <code>IData</code> 
 * object.
 * If the cursor is currently pointing at the first key/value pair in the 
 * <code>IData</code> object, it is positioned before the first key/value pair. 
 *
 * @return <code>true</code> is returned if the cursor has moved 
 *         to another key/value pair.
 */
public boolean previous()
{
	// From after the last pair this moves onto the last pair. Stepping off the front marks the
	// cursor as before the first pair.
	if (now == null)
	{
		if (nullInfo == ATEND)
		{
			now = data.last;
		}
	}
	else
	{
		now = now.prev;
	}
	if (now == null)
		nullInfo = ATBEGINNING;
	return (now != null);
}

/**
 * Moves the cursor one key/value pair to the left in an <code>IData</code> 
 * object with key <i>key</i>.
 *
 * @param key search criteria to find the previous matching key/value pair in
 * the <code>IData</code> object.
 * @return <code>true</code> if the cursor is set to the previous key/value 
 *         pair with key <i>key</i>; <code>false</code> if <i>key</i> is not 
 *         found.
 */
public boolean previous(String key)
{
	DataElement walk;
	if (now == null)
	{
		if (nullInfo == ATEND)
			walk = data.last;
		else
			walk = null;
	}
	else
	{
		walk = now.prev;
	}
	// Unlike next(String), a miss leaves the position and nullInfo untouched.
	for (; walk != null; walk = walk.prev)
	{
		if ((walk.key == key) || (walk.key.equals(key)))
		{
			now = walk;
			return true;
		}
	}
	return false;
}

/**
 * Error modes are not supported by this cursor; this does nothing.
 */

public void setErrorMode(int m)
{
}

/**
 * Sets the key of the current key/value pair in the <code>IData</code> 
 * object to <i>key</i>; to modify the value of a key/value pair, use
 * {@link #setValue setValue()}.
 *
 * @param key the new key of the <code>IData</code> object
 */

public void setKey(String key)
{
	// Does nothing unless the cursor is on a pair.
	if (now == null)
		return;
	now.setKey(key);
}

/**
 * Sets the value of current key/value pair in the <code>IData</code> object 
 * that the cursor is pointing to.
 *
 * @param value the value of the entry to be set
 */

public void setValue(Object value)
{
	// Does nothing unless the cursor is on a pair.
	if (now == null)
		return;
	now.value = value;
}

public String toString()
{
	if (now == null) return bundle.getString(BasicDataBundle.IDATACURSOR_NULL);
	return new StringBuffer(bundle.getString(BasicDataBundle.IDATACURSOR)).append(":").append(now.key).toString();
}
}
