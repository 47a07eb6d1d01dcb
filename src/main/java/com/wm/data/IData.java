package com.wm.data;

/**
 * An ordered collection of key/value pairs (keys may repeat), walked and edited through cursors.
 */
public interface IData
{
	/** A cursor positioned before the first pair. */
	public IDataCursor getCursor();

	/** A cursor with keyed searches. */
	public IDataHashCursor getHashCursor();

	/** A cursor with zero-based positional access. */
	public IDataIndexCursor getIndexCursor();

	/** A cursor that can step down into nested IData values and back up. */
	public IDataTreeCursor getTreeCursor();

	/** A cursor whose calls are serialized, for use by several threads. */
	public IDataSharedCursor getSharedCursor();
}
