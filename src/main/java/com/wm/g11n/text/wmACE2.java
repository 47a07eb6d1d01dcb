package com.wm.g11n.text;

import java.text.ParseException;

/**
 * ACE-like encoder and decoder without normalization or trimming.
 */
public class wmACE2 {
/** characters that are passed through unencoded */
	private static final CharSet unencodeChars = new CharSet(
"0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz#@_");
	private static final int PRESERVE_STATE_ACROSS_BREAKS = 0;
	private static final char ESCAPE_IN = '$';
	/**
	 * '_' closes an escape. Outside one it is a literal, which is why it is in the unencoded set.
	 */
	private static final char ESCAPE_OUT = '_';
	private static final char[] base32 =
		new char[] {'a','b','c','d','e','f','g','h','i','j','k','m','n','p','q',
						'r','s','t','u','v','w','x','y','z','2','3','4','5','6','7','8','9'
						};

	/**
	 * Maps a base32 digit back to its value.
	 */
	private int baseDecode(int num) throws IllegalArgumentException
	{
		if (num < '2') throw new IllegalArgumentException(); // not a base32 digit

		if (num <= '9') return num - '2' + 24; // '2' to '9'

		if (num > 'z') throw new IllegalArgumentException(); // not a base32 digit

		if (num >= 'o') return num - 'o' + 12; // 'o' to 'z'

		if (num >= 'l') return num - 'l' + 10; // 'l' to 'n'

		if (num >= 'a') return num - 'a'; // [a-k]

		throw new IllegalArgumentException(); // not a base32 digit
	}


	/**
	 *  Returns -1 if there are no control characters
	 *  Returns the index of the first control character found otherwise
	 */
	private int containsControls(String s)
	{
		char[] c = s.toCharArray();
		for (int i=0; i<c.length; i++)
			if (Character.isISOControl(c[i]))
				return i;
		return -1;
	}


	/**
	 * Decode the DUDE formatted string, inverse of <code>encode</code>.
	 *  Can throw a ParseException when unable to decode.
	 */
	public String decode(String text) throws ParseException
	{
		try {
			return decodeACE(text); }
		catch (java.text.ParseException h)
		{
			// The rethrown exception carries the whole input as its message and keeps the offset.
			throw new ParseException(text, h.getErrorOffset());
		}
	}


	private String decodeACE(String text) throws ParseException
	{
		boolean escaped = false; // not escaped
		int escapeByte = 0x60; // escaped unicode values start being generated at 0x60
		StringBuffer sb = new StringBuffer();
		char[] c = text.toCharArray();
		for (int index=0; index < c.length; index++)
		{
			// '$' toggles the escape, but the encoder only writes it to open one.
			if (c[index] == ESCAPE_IN)
			{
				if (escaped) escaped = false;
				else escaped = true;
			}
			else if (c[index] == ESCAPE_OUT)
			{
				// A literal '_' right after an escape arrives as "__": the first closes the
				// escape, and the second is kept.
				if (escaped) escaped = false;
				else sb.append(c[index]);
			}
			else
			{
				if (escaped)
				{
					try {
					int newCharValue = 0; char next = c[index];
					do {
						int p = baseDecode(next);
						if (p >= 0) newCharValue = (newCharValue << 4) | ((p) & 0x0F);
						if (p >> 4 == 0) break;
						if (index + 1 >= c.length) throw new ParseException(text, index);
						next = c[++index];
					} while (true);
					escapeByte ^= newCharValue;
					sb.append(new Character((char) escapeByte)); }
					catch (IllegalArgumentException e)
						{ throw new ParseException(text, index); }
				}
				else sb.append(c[index]);
			}
		}
		return sb.toString();
	}


	/**
	 * Format the given text into a DUDE string form. Can throw a ParseException.
	 */
	public String encode(String text) throws ParseException
	{
		// No normalization or trimming here, so spaces are encoded like any other character
		// outside the set. The error offset points into the text as given.
		int cIndex = containsControls(text);
		if (cIndex != -1) throw new ParseException(text, cIndex);
		return encodeACE(text);
	}


	/**
	 * Performs the lower-level work of <code>encode</code>, but
	 *  involves no error checking. Takes a prescreened string and
	 *  just encodes it.
	 */
	private String encodeACE(String simplifiedText)
	{
		boolean escaped = false;
		// Must match the decoder's starting escapeByte of 0x60. The chain is not reset between
		// escaped runs.
		char lastByte = 0x60; // base escape value
		StringBuffer sb = new StringBuffer();
		char[] c = simplifiedText.toCharArray();
		for (int index=0; index < c.length; index++)
		{
			if (unencodeChars.contains(c[index]))
			{
				if (escaped)
				{
					escaped = false; 
					sb.append(ESCAPE_OUT);
					sb.append(c[index]);
				}
				else sb.append(c[index]);
			}
			else
			{
				if (!escaped)
				{
					escaped = true; 
					sb.append(ESCAPE_IN);
				}

				final int bmask = 0x0f;
				// Same digit scheme as wmACE. Each escaped character is xor'ed with the previous
				// one and written as hex digits, with the leading digits taken from the upper half
				// of the table.
				int newCharValue = lastByte ^ c[index]; // escape character encoding get xor'ed with previous byte
				int mask = 0x10;
				int scale = 1;
				for (int rest = newCharValue >> 4; rest != 0; rest >>= 4) scale ++;

				char[] enc = new char[scale];
				enc[enc.length - 1] = base32[newCharValue & bmask];

				scale--;
				while (scale > 0)
				{
					newCharValue >>= 4;
					enc[scale-1] = base32[mask | (newCharValue & bmask)];
					scale--;
				}

				for (int i=0; i < enc.length; i++)
					sb.append(enc[i]);

				lastByte = c[index];
			}
		}
		// Close a trailing escape so the output always ends outside one. Unlike wmACE, no "__"
		// marker follows.
		if (escaped)
			sb.append(ESCAPE_OUT); // need to turn off the escape machine

		return sb.toString();
	}
}
