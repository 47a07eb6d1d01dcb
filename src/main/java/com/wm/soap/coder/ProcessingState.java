/*
 * Holds the decoding state of one open XML element: the chosen mode, accessor, id, field meta,
 * type coder, array type, value and the child values gathered under it. Children live in an IData
 * that is created on first use and filled through one kept cursor, which clear releases once the
 * element is done.
 */
package com.wm.soap.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSField;
import com.wm.util.Name;

/**
 * An object to hold the state of the SAX node being processed.
 * Internal utility class.
 */
class ProcessingState
{
	/**
	 * Mode values the decoder assigns; a new state stays MODE_UNKNOWN until an attribute, schema
	 * field or coder lookup settles it.
	 */
	static final int MODE_TRUE_ROOT = 0;
	static final int MODE_NULL = 1;
	static final int MODE_HREF = 2;
	static final int MODE_SCALAR = 3;
	static final int MODE_ARRAY = 4;
	static final int MODE_UNKNOWN = 500;

	int _mode;
	Name _id;
	Object _value;
	String _accessor;
	NSField _meta;
	ITypeCoder _typeCoder; 
	ArrayType _arrayType;
	IData _children;
	IDataCursor _childCursor;
	boolean _isRoot = false;

	ProcessingState()
	{
		this._mode = MODE_UNKNOWN;
	}

	/**
	 * Reuses the one kept cursor so each insertAfter goes after the child added before it, keeping
	 * children in arrival order.
	 */
	void addChild(String accessor, Object value)
	{
		if (this._children == null)
			this._children = IDataFactory.create();
		if (this._childCursor == null)
			this._childCursor = this._children.getCursor();
		this._childCursor.insertAfter(accessor, value);
	}

	void clear()
	{
		if (this._childCursor != null) {
			this._childCursor.destroy();
			this._childCursor = null;
		}
	}

	String getAccessor()
	{
		return this._accessor;
	}
	
	ArrayType getArrayType()
	{
		return this._arrayType;
	}

	IData getChildren()
	{
		if (this._children == null)
			this._children = IDataFactory.create();
		return this._children;
	}

	/**
	 * Hands out a clone so the caller's position is its own and the shared cursor does not move; a
	 * new cursor is first set to the first child.
	 */
	IDataCursor getCursor() throws SoapCoderException
	{
		if (this._children == null) {
			this._children = IDataFactory.create();
		}
		if (this._childCursor == null) {
			this._childCursor = this._children.getCursor();
			this._childCursor.first();
		}
		return this._childCursor.getCursorClone();
	}

	Name getID()
	{
		return this._id;
	}

	NSField getMeta()
	{
		return this._meta;
	}

	int getMode()
	{
		return this._mode;
	}

	/**
	 * Counts with a separate cursor so the shared one keeps its place; no children gives 0.
	 */
	int getNumberOfChildren()
	{
		if (this._children == null) {
			this._children = IDataFactory.create();
		}
		IDataCursor cursor = this._children.getCursor();
		int count = 0;
		for (boolean ok = cursor.first(); ok == true; ok = cursor.next())
		++count;
		cursor.destroy();
		return count;
	}

	ITypeCoder getTypeCoder()
	{
		return this._typeCoder;
	}

	Object getValue()
	{
		return this._value;
	}

	boolean isRoot()
	{
		return this._isRoot;
	}

	void setAccessor(String accessor)
	{
		this._accessor = accessor;
	}
	
	void setArrayType(ArrayType arrayType)
	{
		this._arrayType = arrayType;
	}

	void setID(Name id)
	{
		this._id = id;
	}

	void setMeta(NSField meta)
	{
		this._meta = meta;
	}

	void setMode(int mode)
	{
		this._mode = mode;
	}

	void setRoot(boolean isRoot)
	{
		this._isRoot = isRoot;
	}

	void setTypeCoder(ITypeCoder typeCoder)
	{
		this._typeCoder = typeCoder;
	}
	
	void setValue(Object value)
	{
		this._value = value;
	}
}
