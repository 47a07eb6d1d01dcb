package com.wm.g11n.text;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;

public class RACECoder extends ACECoder
{
	public final String prefix = "bq--";
//NOTE: regex for this charset would be: [a-zA-Z0-9\-]+
	private CharSet unencodeChars = new CharSet(
		"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-");


	public void addUnencodedCharacter(Character number)
	{
		unencodeChars.add(number);
	}

	public boolean coderHasJavaMode() 
	{
		return false;
	}
	
	
	// Compress 16-bit data into a byte stream
	private byte[] compress(String str) throws ParseException
	{
		// Each character takes two bytes, so the scans below step by 2 to visit one byte per
		// character.
		byte[] bytes = new byte[str.length()*2];
		try 
		{
			int sindex = 0;
			for (int i = 0; i < str.length(); i++)
			{
				char ch = str.charAt(i);
				bytes[sindex++] = (byte)((ch | 0xff) >> 8);
				bytes[sindex++] = (byte)(ch & 0xff);
			}
		}
		catch (Exception f)
		{
			throw new java.text.ParseException(f.toString(), 0);
		}
		ByteArrayOutputStream compressed =
			new ByteArrayOutputStream(bytes.length - 2);

		// Common first byte
		byte common = bytes[0];
		// Scan the first byte of every pair after the first. Zero bytes are ignored. A zero common
		// byte adopts the first nonzero one, and a second, different nonzero byte ends the scan
		// with -1.
		int index = 2;
		while (index < bytes.length)
		{
			if (common != bytes[index] && 0 != bytes[index])
			{
				if (0 != common) { common = -1; break; }
				common = bytes[index];
			}
			index += 2;
		}

		// Any common byte of 0x80 or above is also negative here, so it too selects the
		// uncompressed form.
		if (common < 0) // no usable common byte, no compression
		{
			// 216 is written as 0xD8, which decompress reads back as byte -40.
			compressed.write(216); // marker byte for uncompressed data
			compressed.write(bytes, 0, bytes.length);
			return compressed.toByteArray();
		}

		if (-40 <= common && common <= -36) throw new java.text.ParseException(
				"failed in compress step 4", 0); // reserved marker range

		compressed.write(common); // write out the common byte

		index = 0;
		while (index < bytes.length) // walk through the original data
		{
			byte b1 = bytes[index];
			byte b2 = bytes[index + 1];

			// special cases that we can't deal with
			if (0 == b1 && -103 == b2) throw new ParseException(
					"failed in compress step 5", 0);

			// normal character case
			if (b1 == common && -1 != b2)
			{ compressed.write(b2); }

			// "escape" the 0xff byte in the second position
			else if (b1 == common && -1 == b2)
			{ compressed.write(b2); compressed.write(153); }

			// write out the rest of the characters with a zero leading byte
			else if (0 == b1)
			{ compressed.write(255); compressed.write(b2); }

			index += 2;
		}
		return compressed.toByteArray();
	}


	public String decode(String str) throws ParseException
	{
		// Text without the prefix is returned unchanged.
		if (str.startsWith(prefix))
			return decompress(Base32.decode(str.substring(prefix.length())));
		else
			return str;
	}


	// Inflate a compressed byte stream into a string
	private String decompress(byte[] data) throws ParseException
	{
		// A lone byte would be a common byte with no characters.
		if (data.length < 2) throw new java.text.ParseException(
				"failed in decompress step 1", 0);

		ByteArrayOutputStream b = new ByteArrayOutputStream(data.length);

		// marker byte for uncompressed data
		if (-40 == data[0])
		{
			b.write(data, 1, data.length - 1);
			data = b.toByteArray();
			if (0 != (data.length % 2)) throw new ParseException(
					"failed in decompress step 9", 0);
			// Repeat the compressor's scan. If it finds a usable common byte, the compressor would
			// not have chosen this form, so the input is rejected.
			byte common = data[0];
			int index = 2;
			while (index < data.length)
			{
				if (common != data[index] && 0 != data[index])
				{
					if (0 != common) { common = -1; break; }
					common = data[index];
				}
				index += 2;
			}
			if (0 <= common) throw new ParseException(
					"failed in decompress step 10", 0);
			try {
				return new String(data, "UnicodeBig");
				}
			catch (Exception f) {
				throw new java.text.ParseException(f.toString(), 0); }
		}
		else  // decode the common first byte form
		{
			byte common = data[0];
			int index = 1;
			while (index < data.length)
			{
				byte b1 = data[index];

				// handle the common byte cases
				if (-1 != b1 && !(-103 == b1 && 0 == common))
				{
					b.write(common); b.write(b1);
				}

				// maybe handle an escaped 0xff case
				else if (-1 == b1)
				{
					if (index + 1 == data.length) throw new ParseException(
							"failed in decompress step 5", 0);
					byte b2 = data[++index];
					if (-103 == b2)
					{
						b.write(common); b.write(255);
					}
					else
					{
						b.write(0); b.write(b2);
					}
				}

				// an unescaped 0x99 with a zero common byte
				else if (-103 == b1 && 0 == common) throw new ParseException(
					"failed in decompress step 3", 0);

				index++;
			}

			data = b.toByteArray();
			if (0 != (data.length % 2)) throw new ParseException(
					"failed in decompress step 11", 0);
			try {
				return new String(data, "UnicodeBig");
				}
			catch (Exception f) {
				throw new java.text.ParseException(f.toString(), 0); }
		}
	}


	public String encode(String str) throws ParseException
	{
		if (unencodeChars.containsAll(str)) return str;
		else return new StringBuffer(prefix).append(
			Base32.encode(compress(str))).toString();
	}


	public String getDisplayName()
	{
		return "RACE";
	}


	public String getUnencodedChars()
	{
		return unencodeChars.toString();
	}


	public void setUnencodedChars(String chars)
	{
		unencodeChars.clear();
		unencodeChars.addAll(chars);
	}
}
