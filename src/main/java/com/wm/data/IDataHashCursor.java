package com.wm.data;

/**
 * A cursor used for keyed lookups (first/next/previous/last by key).
 */
public interface IDataHashCursor extends IDataCursor
{
}
