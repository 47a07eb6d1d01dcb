package com.wm.data;

/**
 * A cursor that several threads may use at once: each call runs alone.
 */
public interface IDataSharedCursor extends IDataCursor
{
}
