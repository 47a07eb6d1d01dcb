package com.wm.g11n.text;

import com.ibm.text.Normalizer;

import java.text.ParseException;

/**
 * ACE-like encoder and decoder that normalizes and trims the text
 *  before encoding it.
 */
public class wmACE {
	/** characters that are passed through unencoded */
	private static final CharSet unencodeChars = new CharSet(
	"0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz#@");
	/**
	 * Digit table without l, o, 0 and 1. Indexes 0 to 15 end a number, and 16 to 31 carry a hex
	 * digit with more to follow.
	 */
	private static final char[] base32 =
	new char[] { 'a','b','c','d','e','f','g','h','i','j','k','m','n','p','q',
	'r','s','t','u','v','w','x','y','z','2','3','4','5','6','7','8','9' };
	private static final char escape = '$';
	private static final char space = '_';

	private static Normalizer normalizer = new Normalizer("", Normalizer.COMPOSE, 1);

	/**
	 * Maps a base32 digit back to its value.
	 */
	private int baseDecode(int num) throws IllegalArgumentException
	{
		// Inverse of the base32 table. The absent 'l' and 'o' decode to 10 and 12, the values of
		// 'k' and 'n'. Upper case letters are rejected.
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
			throw new ParseException(text, h.getErrorOffset());
		}
	}


	private String decodeACE(String text) throws ParseException
	{
		boolean escaped = false;
		// Must start at the encoder's lastByte value and is never reset, since each escaped value
		// is xor'ed with the previous escaped character.
		int escapeByte = 0x60; // escaped unicode values start being generated at 0x60
		StringBuffer sb = new StringBuffer();
		char[] c = text.toCharArray();
		for (int index=0; index < c.length; index++)
		{
			// '_' always means a space, even inside an escape.
			if (c[index] == space) sb.append(' ');
			else if (c[index] == escape)
			{
				if (escaped) escaped = false;
				else escaped = true;
			}
			else
			{
				if (escaped)
				{
					try {
					int newCharValue = 0; char next = c[index];
					// Digits of 16 or more add a hex digit and continue, and one below 16 adds the
					// last. Example: "2j" gives 8 then 9, so 0x89, and 0x89 ^ 0x60 is 0xE9.
					do {
						int p = baseDecode(next);
						if (p >= 0) newCharValue = (newCharValue << 4) | ((p) & 0x0F);
						if (p >> 4 == 0) break;
						if (++index >= c.length) throw new ParseException(text, index);
						next = c[index];
					} while (true);
					escapeByte ^= newCharValue;
					sb.append(new Character((char) escapeByte)); }
					catch (IllegalArgumentException e)
						{ throw new ParseException(text, index); }
				}
				else sb.append(c[index]);
			}
		}
		// Trimming also removes the two spaces that the trailing "__" marker from encodeACE
		// decodes to.
		return sb.toString().trim();
	}


	/**
	 *  Format the given text into a DUDE string form. Normalizes to NFC, trims
	 *  white space, and then encodes. Can throw java.text.ParseException.
	 */
	public String encode(String text) throws ParseException
	{
		// Normalization and the control check come before trimming, so the error offset points
		// into the normalized, untrimmed text.
		String normalized_text = Normalizer.normalize(text, Normalizer.COMPOSE, 1);
		int cIndex = containsControls(normalized_text);
		if (cIndex != -1) throw new ParseException(
			normalized_text, cIndex);
		return encodeACE(normalized_text.trim());
	}

	/**
	 * Performs the lower-level work of <code>encode</code>, but
	 *  involves no error checking. Takes a string pre-normalized, trimmed
	 *  and prescreened, and just encodes it.
	 */
	private String encodeACE(String simplifiedText)
	{
		boolean escaped = false;
		boolean encoded = false;
		char lastByte = 0x60; // base escape value
		StringBuffer sb = new StringBuffer();
		char[] c = simplifiedText.toCharArray();
		for (int index=0; index < c.length; index++)
		{
			if (c[index] == ' ') sb.append(space);
			else if (unencodeChars.contains(c[index]))
			{
				if (escaped)
				{
					// A literal after encoded characters needs a '$' to close the escape first.
					escaped = false;
					sb.append(escape);
					sb.append(c[index]);
				}
				else sb.append(c[index]);
			}
			else
			{
				if (!escaped)
				{
					escaped = true;
					encoded=true;
					sb.append(escape);
				}

				final int bmask = 0x0f;
				// The xor chain runs on through literals, because lastByte only changes on encoded
				// characters. Example: U+00E9 against the start value 0x60 gives 0x89, written
				// "2j".
				int newCharValue = lastByte ^ c[index]; // escape character encoding get xor'ed with previous byte
				int mask = 0x10;
				int scale = 1;
				// Count hex digits. A value of zero still takes one digit.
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
		if (escaped)
			sb.append(escape); // need to turn off the escape machine

		String final_str = sb.toString();
		if (encoded) final_str += space + "" + space; // trailing marker for strings with encoded characters
		return final_str;
	}

	/**
	 *  Returns the DUDE encoding of every character of the given
	 *  string except '-', which is copied unchanged.
	 */
	public String showDUDE(String text)
	{
		char[] base32 = new char[]  // no 'l', 'o', '0' or '1'
			{'a','b','c','d','e','f','g','h','i','j','k','m','n','p','q',
			'r','s','t','u','v','w','x','y','z','2','3','4','5','6','7','8','9'};

		char lastByte = 0x60; // base escape value
		StringBuffer sb = new StringBuffer();
		char[] c = text.toCharArray();
		for (int index=0; index<c.length; index++)
		{
			// '-' is copied and leaves lastByte unchanged, so the xor chain spans it. No '$'
			// markers are written.
			if (c[index] == '-') sb.append(c[index]);
			else 
			{
				final int bmask = 0x0f;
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
		return sb.toString();
	}
}
