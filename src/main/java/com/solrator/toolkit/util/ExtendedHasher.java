/*
 * Stretches an input into as many bytes as requested by chaining digests. Within one getOutput
 * call, each block hashes the previous block's digest (nothing for the first block), the input and
 * a counter, repeated iterations times. The block is then appended to a buffer. Requests are
 * served from that buffer, and leftover bytes and the counter carry into the next call until
 * setInput resets the counter or wipe clears the state.
 */
package com.solrator.toolkit.util;

import iaik.security.md.SHA;

import java.security.MessageDigest;

public class
ExtendedHasher
{
 	ByteArray			input		=	new ByteArray();
 	ByteArray			output;
	MessageDigest		digest;
	int					counter;

	/**
	 *  <P>
	 *	Wipe the memory of this hasher.  This wipes the input and the
	 *	buffered output.
     * </P>
	 */
	public final void wipe()
	{
		counter	=	0;

		if (input != null)
			input.wipe();
		input	= null;
		if (output != null)
			output.wipe();
		output	= new ByteArray();

	}

	public static final byte[] tail(byte[] array, int offset) throws IllegalArgumentException
	{
		byte[]	temp	=	new byte[array.length-offset];
		System.arraycopy(array, offset, temp, 0, array.length-offset);

		return temp;
	}

	public static final byte[] truncate(byte[] array, int length) throws IllegalArgumentException
	{
		byte[] temp	= new byte[length];
		if (array.length < length)
			throw new IllegalArgumentException("The length must be less than the current array size.");
		System.arraycopy(array, 0, temp, 0, length);

		return temp;
	}

	public static final byte[] concatenate(byte[] arrayOne, byte[] arrayTwo) 
	{
		if (arrayOne	==	null || arrayOne.length == 0)
			return arrayTwo;

		if (arrayTwo	==	null || arrayTwo.length == 0)
			return arrayOne;

		byte[] result	= new byte[arrayOne.length + arrayTwo.length];
		System.arraycopy(arrayOne, 0, result, 0, arrayOne.length);
		System.arraycopy(arrayTwo, 0, result, arrayOne.length, arrayTwo.length);

		return result;
	}


	

	public byte[] getOutput(int length, int iterations)
	{
		// Carries over between blocks: each block hashes the previous digest, the input and the counter.
		ByteArray	count	=	new ByteArray();

		if (iterations == 0)
			return	null;

		while (output.getLength() < length)
		{
			int	countCopy	=	counter++;
			ByteArray	counterBytes	=	new ByteArray();
			// The counter goes in low byte first with no leading zeros: 0 adds nothing, 1 adds 01,
			// and 256 adds 00 01.
			while (countCopy > 0)
			{
				counterBytes.append(new byte[] { (byte) countCopy } );
				countCopy	>>=	8;
			}

			count.append(input);
			count.append(counterBytes);

			for (int i=0; i < iterations; i++)
			{	
				count	=	new ByteArray(digest.digest(count.getArray()));
				count.getArray();
			}	

			output.append(count);
		}

		// Returns the first length bytes and keeps the rest in output, so the next call continues
		// the same stream before hashing more blocks.
		ByteArray	outputCopy	=	new ByteArray(output);
		outputCopy.truncate(length);
		output.tail(length);

		return	outputCopy.getArray();
	}

	public void setInput(byte[] newInput) 
	{
		// Copies the input and restarts the counter; buffered output from earlier calls is kept.
		input	=	new ByteArray(newInput);
		counter	=	0;
	}


	public ExtendedHasher(MessageDigest digest)	
	{
		output	=	new ByteArray();
		this.digest	=	digest;
	}

	public ExtendedHasher()	
	{
		output	=	new ByteArray();
		digest	=	new SHA();
	}
}
