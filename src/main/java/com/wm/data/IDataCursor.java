package com.wm.data;

/**
 * A position in an IData: before the first pair (home), on a pair, or after the last pair.
 * The moves and keyed searches return false when they find no pair.
 */
public interface IDataCursor
{
	public void setErrorMode(int mode);
	public DataException getLastError();
	public boolean hasMoreErrors();

	public void home();
	public String getKey();
	public void setKey(String key);
	public Object getValue();
	public void setValue(Object value);

	/** Removes the current pair; true when the cursor then stands on the pair that followed it. */
	public boolean delete();

	public void insertBefore(String key, Object value);
	public void insertAfter(String key, Object value);
	public IData insertDataBefore(String key);
	public IData insertDataAfter(String key);

	public boolean next();
	public boolean next(String key);
	public boolean previous();
	public boolean previous(String key);
	public boolean first();
	public boolean first(String key);
	public boolean last();
	public boolean last(String key);

	public boolean hasMoreData();

	/** Gives the cursor back to its IData; it must not be used afterwards. */
	public void destroy();

	/** A new cursor on the same IData at the same position. */
	public IDataCursor getCursorClone();
}
