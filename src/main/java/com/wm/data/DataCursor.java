/*
 * Walks and edits a BasicData's doubly linked list of DataElement nodes, with now marking the
 * current node. A null now is the home position: next and first-style moves start from the head,
 * previous moves start from the tail, and inserts add at an end. destroy puts the cursor into
 * data.oldCursors, and getCursorClone and BasicData take released cursors from there and re-init
 * them. Key searches match a key by identity or by equals, so a null key finds only elements whose
 * key is null.
 */
package com.wm.data;

import com.wm.data.resources.BasicDataBundle;
import com.wm.util.List;

import java.util.ResourceBundle;

class DataCursor implements IDataCursor
{
    DataElement now;
    BasicData data;

    // --------------------------------------------------------------

    DataCursor(DataElement now, BasicData data)
    {
        init(now, data);
    }

    // --------------------------------------------------------------

    private boolean _next(DataElement walk, String key)
    {
        for (;;)
        {
            if (walk == null)
                return false;
            else if ((walk.key == key) || (key != null && key.equals(walk.key)))
            {
                now = walk;
                return true;
            }
            walk = walk.next;
        }
    }

    private boolean _previous(DataElement walk, String key)
    {
        for (;;)
        {
            if (walk == null)
                return false;
            else if ((walk.key == key) || (key != null && key.equals(walk.key)))
            {
                now = walk;
                return true;
            }
            walk = walk.prev;
        }
    }

    /**
     * After deletion the cursor sits on the following element, or on the previous one if the last
     * element was removed. The result reports whether a following element existed. For example,
     * deleting B from A,B leaves now on A and returns false, even though B was removed.
     */
    public boolean delete()
    {
        if (now == null)
            return false;

        DataElement hold = now;
        boolean     more = (hold.next != null);

        if (more)
            now = hold.next;
        else
            now = hold.prev;
        hold.delete();

        return more;
    }

    /**
     * The lock on data matches the one in getCursorClone, so pool updates do not interleave. The
     * contains check stops one cursor from entering the pool twice, which would let two later
     * callers share it.
     */
    public void destroy()
    {
        synchronized (data) {
            if (data.oldCursors == null) {
                data.oldCursors = new List();
            } else if (data.oldCursors.contains(this)) {
                return; // avoid duplicates
            }
            now  = null;
            data.oldCursors.addElement(this);
        }
    }

    public boolean first()
    {
        now = data.first;
        return (now != null);
    }

    public boolean first(String key)
    {
        return _next(data.first, key);
    }

    /**
     * The clone starts on the same element as this cursor. After that, the two cursors move
     * independently over the same list.
     */
    public synchronized IDataCursor getCursorClone()
    {
        DataCursor clone = null;
        // reuse a released cursor if one is available
        synchronized (data)
        {
            if (data.oldCursors != null && data.oldCursors.size() > 0)
                clone = (DataCursor) data.oldCursors.removeLastElement();
        }
        if (clone == null)
            clone = new DataCursor(now, data);
        else
            clone.init(now, data);
        return clone;
    }

    public String getKey()
    {
        if (now == null)
            return null;
        else
            return now.key;
    }

    public DataException getLastError()
    {
        return null;
    }

    public Object getValue()
    {
        if (now == null)
            return null;
        else
            return now.value;
    }

    /**
     * At home the answer depends only on whether the list has any element.
     */
    public boolean hasMoreData()
    {
        if (now == null)
        {
            if (data.first != null)
                return true;
            else
                return false;
        }
        return (now.next != null);
    }

    public boolean hasMoreErrors()
    {
        return false;
    }

    public void home()
    {
        now = null;
    }

    void init(DataElement now, BasicData data)
    {
        this.now    = now;
        this.data   = data;
    }

    /**
     * The new element becomes current. At home it is appended at the tail; otherwise it is linked
     * right after now.
     */
    public void insertAfter(String key, Object value)
    {
        if (now != null)
            now = now.insertAfter(key, value);
        else
        {
            now =  new DataElement(data, key, value);
            now.addToEnd();
        }
    }

    /**
     * At home the element is added at the head rather than at the tail.
     */
    public void insertBefore(String key, Object value)
    {
        if (now != null)
            now = now.insertBefore(key, value);
        else
        {
            now = new DataElement(data, key, value);
            now.addToFront();
        }
    }

    public IData insertDataAfter(String key)
    {
        IData nd = BasicData.create();
        insertAfter(key, nd);
        return nd;
    }

    public IData insertDataBefore(String key)
    {
        IData nd = BasicData.create();
        insertBefore(key, nd);
        return nd;
    }

    public boolean last()
    {
        now = data.last;
        return (now != null);
    }

    public boolean last(String key)
    {
        return _previous(data.last, key);
    }

    /**
     * From home this moves to the head. On the last element it returns false and stays there
     * instead of going back home.
     */
    public boolean next()
    {
        if (now == null)
            now = data.first;
        else
        {
            if (now.next == null)
                return false;
            now = now.next;
        }
        return (now != null);
    }

    /**
     * The search begins after the current element, so repeated calls step through all elements
     * that share a key.
     */
    public boolean next(String key)
    {
        if (now == null)
            return _next(data.first, key);
        else
            return _next(now.next, key);
    }

    public boolean previous()
    {
        if (now == null)
            now = data.last;
        else
        {
            if (now.prev == null)
                return false;
            now = now.prev;
        }
        return (now != null);
    }

    public boolean previous(String key)
    {
        if (now == null)
            return _previous(data.last, key);
        else
            return _previous(now.prev, key);
    }

    public void setErrorMode(int m) {}

    /**
     * At home this does nothing, because there is no element to rename.
     */
    public void setKey(String key)
    {
        if (now != null)
            now.setKey(key);
    }

    public void setValue(Object value)
    {
        if (now != null)
            now.value = value;
    }

    public String toString()
    {
        ResourceBundle bundle = BasicData.bundle;
        if (now == null)
            return bundle.getString (BasicDataBundle.IDATACURSOR_NULL);
        else
            return bundle.getString (BasicDataBundle.IDATACURSOR) + ":" + now.key;
    }
}
