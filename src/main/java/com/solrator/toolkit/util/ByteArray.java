package com.solrator.toolkit.util;

public class
ByteArray
{
 	byte[]	array;

	/**
	 *  <P>
	 *	Wipe the memory of this byte array.
     * </P>
	 */
	final void wipe()
	{
		if (array == null)
			return;

		for (int i = 0 ; i < array.length; i++)
			array[i] = 0;
		// Once wiped, the array is unset: getLength gives 0 and getArray gives null.
		array = null;
	}


	/**
	 *  <P>
	 *	Java does not have an unsigned byte type, and often needed a positive
	 *  value.  So, wrap byte values in this method if you need a small positive
	 *	integer.
     * </P>
	 */
	public final static int toInt(byte reallyAByteNotAnInt)
	{
		// Maps -128..-1 to 128..255, so the byte 0xFF (-1) gives 255.
		if (reallyAByteNotAnInt < 0)
			return	(reallyAByteNotAnInt + 0x100);

		return	reallyAByteNotAnInt;
	}
	/**
	 *  <P>
	 *	Java does not have an unsigned byte type, and often needed a positive
	 *  value.  So, use this method to pack a byte value.
     * </P>
	 */
	public final static byte toByte(int reallyAnIntButGoesIntoAByte)
	{
		// (byte)0x100 is 0, so both branches amount to a plain narrowing cast: 200 gives -56.
		if (reallyAnIntButGoesIntoAByte > 0x7f)
			return	(byte)(reallyAnIntButGoesIntoAByte - (byte) 0x100);

		return	(byte) reallyAnIntButGoesIntoAByte;
	}



	  /**
	   *  <P>
		 *  The contents of the byte array must be a DER-encoded ASN.1
		 *	structure.  This method will determine the length of the structure.
	   * </P>
	   *
	   * @return	The length of the structure, in bytes.
	   */

	public int calculateASNLength()
	{
		int 		verLength		=	toInt(array[0]),
						index				=	1,
						value				=	0,
						bitShift		=	8,
						i						=	0;

		// Low five tag bits all set mark a multi-byte tag; those extra tag bytes are skipped.
		if ((verLength & 0x1f) == 0x1f)
		{
			do	{	verLength	=	toInt(array[index++]);
				}	while	(verLength > 0x80);
		}

		verLength	=	toInt(array[index++]);

		// Short form: the length is in one byte, and the size of the tag and length bytes is added. For
		// example, 04 05 ... gives 7.
		if (verLength < 0x80)
			return		(verLength + index);

		// Long form: the low bits give how many big-endian length bytes follow.
		verLength	-=	0x80;	// length of the actual length. Heh.


		// Example: 30 82 01 00 has two length bytes worth 0x0100 = 256, so the result is 2 + 2 +
		// 256 = 260.
		for (i = verLength-1 ; i >= 0 ; i--)
		{
			bitShift = 1;
			for (int j = 0 ; j < i ; j++ )
				bitShift	*=	0x100;

			value	+=	((toInt(array[index++])) * bitShift);
		}

		return (index + value);
	}

	/**
	*		Set the contents of this byte array from a hex dump.
	*/

	public void fromHexString(String hex)
		throws IllegalArgumentException
	{
		// Two hex digits per byte, in either case: "0aFF" gives {0x0A, 0xFF}. Non-hex digits make
		// parseInt throw NumberFormatException.
		byte[] bytes	=	new byte[hex.length() / 2];

		if ((hex.length() %2) != 0)
			throw new IllegalArgumentException("Length of hex string must be an even number");

		for (int i=0; i < bytes.length; i++)
			bytes[i] = toByte(Integer.parseInt( hex.substring(i*2, i*2+2), 16));

		setArray(bytes);
	}

	/**
	*		Get the length of the array.
	*/
	public int getLength()
	{
		if (array != null)
			return	array.length;

		return	0;
	}
	/**
	*		Set the array to a set of data.
	*/
	public void setArray(byte[] bytes)
	{
		// Copies, so later changes to the caller's array do not reach this one.
		this.array	=	new byte[bytes.length];
		System.arraycopy(bytes, 0, array, 0, array.length);
	}

	/**
	*		Get the array.
	*/
	public byte[] getArray()
	{
		// Returns the internal array itself, not a copy, and may return null.
		return	array;
	}


    /**
     *
     *		Strip data from the head of the array.
	 *
	 * 		@param offset	Index to the beginning of what will remain in the
	 *						array.
     *
	 */
    public void tail(int offset)
		throws IllegalArgumentException
    {
		if (array == null)
			return;

		// An offset equal to the length is allowed and leaves an empty array.
		if (array.length < offset)
			throw new IllegalArgumentException("The offset must be less than the current array size.");

		byte[]	temp	=	new byte[array.length-offset];

		System.arraycopy(array, offset, temp, 0, array.length-offset);
		array	=	new byte[array.length-offset];
		System.arraycopy(temp, 0, array, 0, array.length);
    }



    /**
     *
     *		Strip data from the end of the array.
	 *
	 * 		@param length	Index to the end of what will remain in the
	 *						array.
     *
	 */

    public void truncate(int length)
		throws IllegalArgumentException
    {
		if (array == null)
			return;

		// A length equal to the current size is allowed and keeps every byte.
		if (array.length < length)
			throw new IllegalArgumentException("The length must be less than the current array size.");

		byte[] temp	=	new byte[length];
		System.arraycopy(array, 0, temp, 0, length);
		array	=	new byte[length];
		System.arraycopy(temp, 0, array, 0, length);
    }






	public boolean isEqual(ByteArray other)
	{
		// Two unset arrays are equal; an unset array never equals a set one, even an empty one.
		if (array == null && other.getArray() == null)
			return	true;
		if ((array != null && other.getArray() == null) ||
			(array == null && other.getArray() != null))
			return	false;

		if (array.length != other.getArray().length)
			return	false;

		for (int i = 0; i < array.length; i++)
		{
			if (array[i] != other.getArray()[i])
				return	false;
		}

		return	true;
	}

	public	boolean	isEqual(byte[] other)
	{
		if (array == null && other == null)
			return	true;
		if ((array != null && other == null) ||
			(array == null && other != null))
			return	false;

		if (array.length != other.length)
			return	false;

		for (int i = 0; i < array.length; i++)
		{
			if (array[i] != other[i])
				return	false;
		}

		return	true;
	}







	public String toHexString()
	{
		if (array != null)
		{
			// Output is upper-case with two digits per byte, so {0x0A, 0xFF} gives "0AFF". An
			// unset array gives null.
			StringBuffer hex	=	new StringBuffer(array.length*2 + 1);

			for (int i = 0; i < array.length; i++)
			{
				// Masking before the shift keeps hi within 0..15 for negative bytes.
				int		hi	=	(array[i] & 0xf0) >> 4,
						lo	=	array[i] & 0x0f;

				hex.append(new Character( (char) ((hi > 9) ? ('A' + hi - 10) : ('0' + hi))));
				hex.append(new Character( (char) (( lo > 9) ? ('A' + lo - 10) : ('0' + lo))));
			}
			return hex.toString();
		}

		return	null;
	}


	public	void append(ByteArray	other)
	{
		if (other.getArray() != null)
			this.append(other.getArray());
	}
	public void append(byte b)
	{
		byte[] bytes = new byte[1];
		bytes[0] = b;
		this.append(bytes);
	}
	public	void append(byte[] other)
	{
		if (other == null || other.length == 0)
			return;

		// An empty current array is replaced by a copy of the other array rather than extended.
		if (array == null || array.length == 0)
		{
			array	=	new byte[other.length];
			System.arraycopy(other, 0, array, 0, array.length);
		}
		else
		{
			byte[]	old		=	new byte[array.length];
			System.arraycopy(array, 0, old, 0, array.length);
			array	=	new byte[old.length + other.length];
			System.arraycopy(old, 0, array, 0, old.length);
			System.arraycopy(other, 0, array, old.length, other.length);
		}
	}



	/**
	*	The value passed to the constructor is broken into an 8 byte array.
	*/
	public ByteArray(long l)
	{
		array = new byte[8];
		// All 8 bytes are kept, big-endian. For example, 0x0102 gives 00 00 00 00 00 00 01 02.
		for (int i = 7; i >= 0; i--)
		{
			array[i] = (byte) l;
			l = l >>> 8;
		}
	}


	public ByteArray(ByteArray rhs)
	{
		// An unset source leaves this array unset rather than empty.
		if (rhs.getArray() != null)
		{
			array	=	new byte[rhs.getArray().length];
			System.arraycopy(rhs.getArray(), 0, array, 0, array.length);
		}
	}
	public ByteArray(byte[] rhs)
	{
		if (rhs != null)
		{
			array	=	new byte[rhs.length];
			System.arraycopy(rhs, 0, array, 0, array.length);
		}
	}

	public ByteArray()
	{
	}

}
