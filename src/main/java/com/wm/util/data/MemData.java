/*
 * Keeps an ordered list of key/value entries that cursors read and change. MemData owns the list
 * ends and the count, and every change goes through its synchronized link and unlink. Each Cursor
 * holds its own position (now, atEnd) and locks the MemData while it moves or inserts. The hash,
 * index, tree and shared cursors each wrap a fresh plain Cursor. Serialization writes the count
 * and then each key/value pair, and reading rebuilds the list by appending them in that order.
 */
package com.wm.util.data;

import com.wm.data.DataException;
import com.wm.data.DataSharedCursorEmulator;
import com.wm.data.HashCursor;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataHashCursor;
import com.wm.data.IDataIndexCursor;
import com.wm.data.IDataSharedCursor;
import com.wm.data.IDataTreeCursor;
import com.wm.data.IndexCursor;
import com.wm.data.TreeCursor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * In-memory IData: a doubly linked list of key/value entries in insertion order; keys may repeat.
 * A cursor stands before the first entry, on an entry, or after the last one. An entry removed
 * through one cursor keeps its forward link, so another cursor standing on it can still move on.
 * Nested IData created through insertData* are of the same class (newInstance).
 */
public class MemData implements IData, Serializable
{
	static final long serialVersionUID = -2715473624195403547L;

	/**
	 * Transient because writeObject writes the entries itself; the list links are not serialized.
	 */
	transient Entry first;
	transient Entry last;
	transient int size;

	public MemData()
	{
	}

	public static IData create()
	{
		return new MemData();
	}

	/** A new empty object of the same kind, used for nested IData. */
	public MemData newInstance()
	{
		return new MemData();
	}

	public IDataCursor getCursor()
	{
		return new Cursor(this);
	}

	public IDataHashCursor getHashCursor()
	{
		// Each call wraps a new plain cursor, so it starts before the first entry.
		return HashCursor.create(getCursor());
	}

	public IDataIndexCursor getIndexCursor()
	{
		return IndexCursor.create(getCursor());
	}

	public IDataTreeCursor getTreeCursor()
	{
		return TreeCursor.create(getCursor());
	}

	public IDataSharedCursor getSharedCursor()
	{
		return DataSharedCursorEmulator.create(getCursor());
	}

	/** The number of entries. */
	public synchronized int size()
	{
		return size;
	}

	/** Links a new entry after e, or at the front when e is null. */
	synchronized Entry link(Entry e, String key, Object value)
	{
		// For A,B with e=A: n.prev=A and n.next=B, then A.next=n and B.prev=n, giving A,n,B. With
		// e=null, n goes before the old first entry.
		Entry n = new Entry(key, value);
		n.prev = e;
		n.next = (e == null) ? first : e.next;
		if (n.prev == null)
			first = n;
		else
			n.prev.next = n;
		if (n.next == null)
			last = n;
		else
			n.next.prev = n;
		size++;
		return n;
	}

	/**
	 * The removed flag makes a second unlink of the same entry do nothing, so size is not lowered
	 * twice. The entry's own prev and next are left pointing into the list.
	 */
	synchronized void unlink(Entry e)
	{
		if (e.removed)
			return;
		if (e.prev == null)
			first = e.next;
		else
			e.prev.next = e.next;
		if (e.next == null)
			last = e.prev;
		else
			e.next.prev = e.prev;
		e.removed = true;
		size--;
	}

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
		synchronized (this)
		{
			out.writeInt(size);
			for (Entry e = first; e != null; e = e.next)
			{
				out.writeObject(e.key);
				out.writeObject(e.value);
			}
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		int n = in.readInt();
		// Appending after last each time restores the written order; keys and values are cast and
		// linked exactly as read.
		for (int i = 0; i < n; i++)
			link(last, (String) in.readObject(), in.readObject());
	}

	static final class Entry
	{
		String key;
		Object value;
		Entry prev;
		Entry next;
		boolean removed;

		Entry(String key, Object value)
		{
			this.key = key;
			this.value = value;
		}
	}

	/**
	 * now is the current entry; when it is null, atEnd tells after-last from before-first.
	 */
	static final class Cursor implements IDataCursor
	{
		MemData data;
		Entry now;
		boolean atEnd;

		Cursor(MemData data)
		{
			this.data = data;
		}

		private Entry after()
		{
			if (now == null)
				return atEnd ? null : data.first;
			// A removed entry's next may itself have been removed later, so the walk goes forward
			// to the first live entry.
			Entry n = now.next;
			// skip entries removed after this cursor's entry was removed
			while (n != null && n.removed)
				n = n.next;
			return n;
		}

		private Entry before()
		{
			if (now == null)
				return atEnd ? data.last : null;
			// A removed entry's prev may be stale, so the live predecessor is taken as the prev of
			// the next live entry. If there is none, it is the list's last entry.
			if (now.removed)
			{
				Entry n = after();
				return (n == null) ? data.last : n.prev;
			}
			return now.prev;
		}

		public void setErrorMode(int mode)
		{
		}

		public DataException getLastError()
		{
			return null;
		}

		public boolean hasMoreErrors()
		{
			return false;
		}

		public void home()
		{
			now = null;
			atEnd = false;
		}

		public String getKey()
		{
			return (now == null) ? null : now.key;
		}

		public void setKey(String key)
		{
			if (now != null)
				now.key = key;
		}

		public Object getValue()
		{
			return (now == null) ? null : now.value;
		}

		public void setValue(Object value)
		{
			if (now != null)
				now.value = value;
		}

		public boolean delete()
		{
			if (now == null || now.removed)
				return false;
			synchronized (data)
			{
				Entry hold = now;
				// Read before unlinking. Because hold is still live here, its next is live too.
				Entry n = hold.next;
				data.unlink(hold);
				if (n != null)
				{
					now = n;
					return true;
				}
				// Deleting the final entry moves back to the previous one but still returns false.
				// If there is no previous entry, the cursor stands before-first.
				now = hold.prev;
				if (now == null)
					atEnd = false;
				return false;
			}
		}

		private void checkKey(String key)
		{
			if (key == null)
				throw new IllegalArgumentException("key cannot be null");
		}

		public void insertBefore(String key, Object value)
		{
			checkKey(key);
			synchronized (data)
			{
				Entry b;
				if (now == null)
					b = atEnd ? data.last : null;
				else
					b = before();
				// From before-first this inserts at the front, and from after-last it appends. The
				// cursor then stands on the new entry.
				now = data.link(b, key, value);
			}
		}

		public void insertAfter(String key, Object value)
		{
			checkKey(key);
			synchronized (data)
			{
				Entry b;
				if (now == null)
					b = atEnd ? data.last : null;
				else if (now.removed)
					b = before();
				else
					b = now;
				now = data.link(b, key, value);
			}
		}

		public IData insertDataBefore(String key)
		{
			IData d = data.newInstance();
			insertBefore(key, d);
			return d;
		}

		public IData insertDataAfter(String key)
		{
			IData d = data.newInstance();
			insertAfter(key, d);
			return d;
		}

		public boolean next()
		{
			synchronized (data)
			{
				Entry n = after();
				if (n == null)
				{
					now = null;
					atEnd = true;
					return false;
				}
				now = n;
				return true;
			}
		}

		public boolean previous()
		{
			synchronized (data)
			{
				Entry p = before();
				if (p == null)
				{
					now = null;
					atEnd = false;
					return false;
				}
				now = p;
				return true;
			}
		}

		/** Keyed moves leave the cursor where it was when no entry matches. */
		public boolean next(String key)
		{
			synchronized (data)
			{
				Entry save = now;
				boolean saveEnd = atEnd;
				// Repeated next() calls do the stepping. On a miss, the saved position is restored
				// instead of leaving the cursor after-last.
				while (next())
					if (now.key.equals(key))
						return true;
				now = save;
				atEnd = saveEnd;
				return false;
			}
		}

		public boolean previous(String key)
		{
			synchronized (data)
			{
				Entry save = now;
				boolean saveEnd = atEnd;
				while (previous())
					if (now.key.equals(key))
						return true;
				now = save;
				atEnd = saveEnd;
				return false;
			}
		}

		public boolean first()
		{
			now = data.first;
			atEnd = false;
			return now != null;
		}

		public boolean first(String key)
		{
			synchronized (data)
			{
				// The search starts at the head whatever the current position, and on a miss the
				// cursor is not moved.
				for (Entry e = data.first; e != null; e = e.next)
					if (e.key.equals(key))
					{
						now = e;
						return true;
					}
				return false;
			}
		}

		public boolean last()
		{
			now = data.last;
			// atEnd is set so that on an empty list the cursor stands after-last. first() leaves
			// it before-first instead.
			atEnd = true;
			return now != null;
		}

		public boolean last(String key)
		{
			synchronized (data)
			{
				for (Entry e = data.last; e != null; e = e.prev)
					if (e.key.equals(key))
					{
						now = e;
						return true;
					}
				return false;
			}
		}

		public boolean hasMoreData()
		{
			synchronized (data)
			{
				return after() != null;
			}
		}

		public void destroy()
		{
			now = null;
			atEnd = false;
		}

		public IDataCursor getCursorClone()
		{
			Cursor c = new Cursor(data);
			// The clone starts at the same position but moves on its own; both cursors work on the
			// same MemData.
			c.now = now;
			c.atEnd = atEnd;
			return c;
		}

		public String toString()
		{
			return (now == null) ? "IDataCursor:null" : "IDataCursor:" + now.key;
		}
	}
}
