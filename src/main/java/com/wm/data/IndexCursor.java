package com.wm.data;

/**
 * <p><code>IndexCursor</code> encapsulates an <code>IDataCursor</code> in such a way as to
 * allow integer index-based access (seek(int)) to values in the underlying implementation.
 * Index-based access is based upon a zero-based order.
 * </p>
 */
public class IndexCursor extends DataCursorWrapper implements IDataIndexCursor {
    /**
     * index is -1 until the cursor is on an entry. count is the number of entries as tracked by
     * this wrapper only.
     */
    int index = -1; // invalid initial index
    int count = 0;

    private IndexCursor(IDataCursor cursor) {
        // The wrapped cursor is walked once to count its entries, then homed so the first next()
        // lands on entry 0. Changes made through other cursors are not seen in count.
        super(cursor);
        // compute count initially by walking cursor
        while (cursor.next())
            ++count;
        // seek back to home
        cursor.home();
    }

    /* (non-Javadoc)
     * @see com.wm.data.IDataIndexCursor#count()
     */
    public int count() {
        return count;
    }

    /**
     * Returns a new reference to an index cursor that encapsulates the given <code>
     * IDataCursor</code>.
     * 
     * @param cursor cursor upon which to create index-based accessor
     * @return IDataIndexCursor index cursor
     */
    public static IDataIndexCursor create(IDataCursor cursor) {
        return new IndexCursor(cursor);
    }

    /* (non-Javadoc)
     * @see com.wm.data.IDataCursor#delete()
     */
    public boolean delete() {
        if (count <= 0)
            return false;

        // When no entry follows the deleted one, index steps back by one. Otherwise the following
        // entry takes over the same index.
        // Not tied to the result: delete() returns false after removing the last entry too.
        if (!hasMoreData())
            --index;
        --count;
        return super.delete();
    }

    /* (non-Javadoc)
     * @see com.wm.data.IDataCursor#first()
     */
    public boolean first() {
        boolean b = super.first();
        if (b) {
            // get key if possible, else invalid
            index = (getKey() != null) ? 0 : -1; // empty container has null key
        }
        return b;
    }

    /* (non-Javadoc)
     * @see com.wm.data.IDataCursor#getCursorClone()
     */
    public IDataCursor getCursorClone() {
        // The constructor recounts and homes the new cursor, which is then stepped forward to this
        // cursor's index. count is copied from this cursor.
        IndexCursor c = new IndexCursor(super.getCursorClone());
        c.count = this.count;
        while (c.index < this.index) {
            if (!c.next())
                break;
        }
        return c;
    }

    /* (non-Javadoc)
     * @see com.wm.data.IDataCursor#insertAfter(java.lang.String, java.lang.Object)
     */
    public void insertAfter(String key, Object value) {
        // The cursor moves onto the inserted entry, which is one past the old index.
        ++index; // since inserting after, on same item so this will be correct
        ++count;
        super.insertAfter(key, value);
    }

    /* (non-Javadoc)
     * @see com.wm.data.IDataCursor#insertBefore(java.lang.String, java.lang.Object)
     */
    public void insertBefore(String key, Object value) {
        ++count;
        if (index < 0)
            index = 0; // index is invalid, so make it "valid"
        super.insertBefore(key, value);
    }

    /* (non-Javadoc)
     * @see com.wm.data.IDataCursor#insertDataAfter(java.lang.String)
     */
    public IData insertDataAfter(String key) {
        ++count;
        ++index; // since inserting after, on same item so this will be correct
        return super.insertDataAfter(key);
    }

    /* (non-Javadoc)
     * @see com.wm.data.IDataCursor#insertDataBefore(java.lang.String)
     */
    public IData insertDataBefore(String key) {
        ++count;
        if (index < 0)
            index = 0; // index is invalid, so make it "valid"
        return super.insertDataBefore(key);
    }

    /* (non-Javadoc)
     * @see com.wm.data.IDataCursor#last()
     */
    public boolean last() {
        boolean b = super.last();
        if (b) {
            // The last entry always has index count - 1.
            index = count - 1;
        }
        return b;
    }

    /* (non-Javadoc)
     * @see com.wm.data.IDataCursor#next()
     */
    public boolean next() {
        boolean b = super.next();
        if (b) {
            ++index;
        }
        return b;
    }

    /* (non-Javadoc)
     * @see com.wm.data.IDataCursor#previous()
     */
    public boolean previous() {
        boolean b = super.previous();
        if (b) {
            --index;
        }
        return b;
    }

    /* (non-Javadoc)
     * @see com.wm.data.IDataIndexCursor#seek(int)
     */
    public boolean seek(int idx) {
        // Valid targets are 0 to count - 1; with count 3, seek(3) returns false. The cursor moves
        // one step at a time, so the cost grows with the distance.
        if (idx >= count || idx < 0 || count <= 0)
            return false;
        if (idx > index) {
            // seek up to idx
            while (idx > index) {
                if (!next())
                    return false;
            }
            return true;
        } else {
            // seek back down to give idx
            while (idx < index) {
                previous();
            }
            return true;
        }
    }
}
