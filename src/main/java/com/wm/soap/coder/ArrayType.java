package com.wm.soap.coder;

import com.wm.util.QName;

/**
 * The simple attributes that hold values needed for encoding and decoding
 * SOAP Encoding style arrays.
 */
public class ArrayType
{
	//
	//  Data members

	/**
	 * Stores the type within an array.
	 */
	QName _itemType;

	/**
	 * Stores the rank and partial size of an array.
	 */
	int[] _dimensions;

	//
	//  Instance creation.

	/**
	 * Construct an instance for the array whose item type and rank and
	 * partial size are given by the given arguments.
	 *
	 * @param itemType Item type.
	 * @param dimensions Rank and partial size.
	 */
	ArrayType (QName itemType, int dimensions[])
	{
		_itemType = itemType;
		_dimensions = dimensions;
	}


	//
	//  Public methods.

	/**
	 * Answer the array dimensions.
	 */
	public int[] getDimensions ()
	{
		return _dimensions;
	}


	/**
	 * Answer the array item type.
	 */
	public QName getItemType ()
	{
		return _itemType;
	}


	/**
	 * Return true if all of the dimensions are 0.
	 */
	public boolean isEmptyArray ()
	{
		for (int i = 0; i < _dimensions.length; i++)
		{
			if (_dimensions[i] != 0)
				return false;
		}
		return true;
	}


	/**
	 * Answer the string representation of the receiver.
	 */
	@Override
	public String toString ()
	{
		StringBuffer sb = new StringBuffer();

		String namespaceName = _itemType.getNamespace();
		String localName = _itemType.getNCName();
		if (namespaceName != null)
		{
			sb.append ('{');
			sb.append (namespaceName);
			sb.append ("} ");
		}
		sb.append (localName);
		sb.append ('[');
		for (int i = 0; i < _dimensions.length; i++)
		{
			sb.append (_dimensions[i]);
			if (i+1 < _dimensions.length)
				sb.append (',');
		}
		sb.append (']');
		return sb.toString();
	}
}
