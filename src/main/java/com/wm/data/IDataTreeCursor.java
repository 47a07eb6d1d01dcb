package com.wm.data;

/**
 * A cursor that walks down into a nested IData value and back up to its parent.
 */
public interface IDataTreeCursor extends IDataCursor
{
	/** Enters the IData value of the current pair; false when the value is no IData. */
	public boolean down();

	/** Returns to the pair of the parent IData that down entered from; false at the top. */
	public boolean up();
}
