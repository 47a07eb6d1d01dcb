package com.wm.data;

/**
 * A cursor with zero-based positional access.
 */
public interface IDataIndexCursor extends IDataCursor
{
	/** The number of pairs. */
	public int count();

	/** Moves onto the pair at index; false when index is out of range. */
	public boolean seek(int index);
}
