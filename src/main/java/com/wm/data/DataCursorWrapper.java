/*
 * Forwards every IDataCursor call to an inner cursor, holding no position of its own. Subclasses
 * can override single calls and keep the rest as they are. setCursor swaps the target, so every
 * later call goes to the new cursor.
 */
package com.wm.data;

public class DataCursorWrapper implements IDataCursor
{
    IDataCursor cursor;

    // --------------------------------------------------------------

    protected DataCursorWrapper(IDataCursor cursor)
    {
        this.cursor = cursor;
    }

    // --------------------------------------------------------------

    public boolean delete()
    {
        return cursor.delete();
    }

    /**
     * This releases the inner cursor. For a DataCursor that means it is pooled and may be handed
     * to another caller, so the wrapper should not be used afterwards.
     */
    public void destroy()
    {
        cursor.destroy();
    }

    public boolean first()
    {
        return cursor.first();
    }

    public boolean first(String key)
    {
        return cursor.first(key);
    }

    public IDataCursor getCursor()
    {
        return cursor;
    }

    /**
     * The clone belongs to the inner cursor and is returned unwrapped.
     */
    public IDataCursor getCursorClone() {
        return cursor.getCursorClone();
    }
    public String getKey()
    {
        return cursor.getKey();
    }

    public DataException getLastError()
    {
        return cursor.getLastError();
    }

    public Object getValue()
    {
        return cursor.getValue();
    }

    public boolean hasMoreData()
    {
        return cursor.hasMoreData();
    }

    public boolean hasMoreErrors()
    {
        return cursor.hasMoreErrors();
    }

    public void home()
    {
        cursor.home();
    }

    public void insertAfter(String key, Object value)
    {
        cursor.insertAfter(key, value);
    }

    public void insertBefore(String key, Object value)
    {
        cursor.insertBefore(key, value);
    }

    public IData insertDataAfter(String key)
    {
        return cursor.insertDataAfter(key);
    }

    public IData insertDataBefore(String key)
    {
        return cursor.insertDataBefore(key);
    }

    public boolean last()
    {
        return cursor.last();
    }

    public boolean last(String key)
    {
        return cursor.last(key);
    }

    public boolean next()
    {
        return cursor.next();
    }

    public boolean next(String key)
    {
        return cursor.next(key);
    }

    public boolean previous()
    {
        return cursor.previous();
    }

    public boolean previous(String key)
    {
        return cursor.previous(key);
    }

    /**
     * Replaces the target without destroying the old cursor; releasing it is left to the caller.
     */
    public void setCursor(IDataCursor cursor)
    {
        this.cursor = cursor;
    }

    public void setErrorMode(int m)
    {
        cursor.setErrorMode(m);
    }

    public void setKey(String key)
    {
        cursor.setKey(key);
    }

    public void setValue(Object value)
    {
        cursor.setValue(value);
    }
}
