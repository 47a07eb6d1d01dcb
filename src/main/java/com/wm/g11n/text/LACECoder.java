package com.wm.g11n.text;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;

/**
 * Encoder and decoder for LACE. LACE metadata prefix is "lq--".
 */
public class LACECoder extends ACECoder 
{
	/**
	 * Case-sensitive marker; decode only unpacks strings that start with exactly this prefix.
	 */
	public final String prefix = "lq--";
	private CharSet unencodeChars = new CharSet("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-");

	public LACECoder() {
		setJavaMode(false);
	}

	public void addUnencodedCharacter(Character c) {
		unencodeChars.add(c);
	}

	public boolean coderHasJavaMode() {
		return false;
	}

	/**
	 * Output is groups of [count, high byte, then count low bytes] for runs of characters sharing
	 * a high byte. For example "aab" (00 61 00 61 00 62) becomes 03 00 61 61 62, five bytes
	 * instead of six.
	 */
	private byte[] compress(String input) throws ParseException {
		byte[] bytes = new byte[input.length() * 2];

		// Convert to 16bit unicode string "UnicodeBig"
		try {
			int i = 0;
			for (int j=0; j<input.length(); j++) {
				int c = input.charAt(j);
				// The OR only sets bits that the shift then drops, so this is the high byte of the
				// UTF-16 unit.
				bytes[i++] = (byte)((c | 0x00FF) >> 8);
				bytes[i++] = (byte)(c & 0x00FF);
			}
		} catch (Exception ex) {
			throw new ParseException(ex.toString(),0);
		}

		// must be at least 4 bytes
		if (bytes.length < 4) {
			// one char wouldn't compress anyway
			byte[] raw = new byte[bytes.length + 1];
			raw[0] = (byte)255; // special for "uncompressed"
			System.arraycopy(bytes, 0, raw, 1, bytes.length);
			return raw; 
		}

		// Run-length compression
		ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length - 2);
		// i steps over high bytes to count a run; j then follows over the low bytes of that same
		// run.
		for (int i = 0, j = 1; i < bytes.length; ) {
			byte b = bytes[i++]; 
			int c = 1; i++;
			while (i < bytes.length && bytes[i] == b ) {
				c++; i += 2;
			}
			out.write(c);
			out.write(b);
			while (j < i) {
				out.write(bytes[j++]);
				j++;
			}
		}
		// Return uncompressed if it would be better
		if (out.toByteArray().length > bytes.length) {
			out = new ByteArrayOutputStream(bytes.length - 1);
			out.write(255); // special for "uncompressed"
			out.write(bytes, 0, bytes.length);
		}
		return out.toByteArray();
	}

	/**
	 * Take a LACE-encoded string, strip off the LACE metadata, do
	 * any decompression necessary, and return the resulting
	 * decoded string.
	 *
	 * @exception ParseException If there is a problem with the
	 * format of the string.
	 * @param encoded The LACE-encoded String to decode
	 * @returns The decoded String
	 */
	public String decode(String encoded) throws ParseException {
		// Strings without the prefix are returned unchanged.
		if (encoded.startsWith(prefix)) {
			return decompress(Base32.decode(encoded.substring(prefix.length())));
		} else {
			// Not encoded with LACE
			return encoded;
		}
	}

	private String decompress(byte[] input) throws ParseException {
		// A single byte can hold neither the marker plus data nor a complete group.
		if (input.length == 1)
			throw new ParseException("failed in decompress step 1",0);

		ByteArrayOutputStream out = new ByteArrayOutputStream(input.length);
		// -1 is the 255 "uncompressed" marker written by compress, read back as a signed byte.
		if (input[0] != -1) {
			// not "uncompressed" so uncompress
			for(int i=0; i < input.length; ) {
				int c = input[i++] & 0xFF;
				int b = input[i++]; // char to uncompress

				for (int j = i; j < i + c; j++){
					out.write(b);
					out.write(input[j]);
				}

				i += c; // move i to next
			}
		} else {
			out.write(input, 1, input.length - 1);
		}

		String resultS = null;
		try {
			resultS = new String(out.toByteArray(), "UnicodeBig");
		} catch (Exception ex) {
			throw new ParseException(ex.toString(),0);
		}
		return resultS;
	}

	/**
	 * Encode the given String.
	 *
	 * If the String consists of only characters defined
	 * in the "not encoded characters" set (a-z A-Z 0-9
	 * and '-'), then there's no reason to encode and the String
	 * will be returned untouched.
	 *
	 * Otherwise, the String will be compressed (if possible), LACE metadata
	 * added, and the encoded String returned.
	 *
	 * @exception ParseException If there is a problem while encoding
	 * @param s The String to be encoded
	 * @returns The encoded String
	 * @see #setUnencodedChars(String)
	 */
	public String encode(String s) throws ParseException {
		if (unencodeChars.containsAll(s)) {
			return s;
		} else {
			StringBuffer sb = new StringBuffer();
			sb.append(prefix);
			sb.append(Base32.encode(compress(s)));
			return sb.toString();
		}
	}

	/**
	 * Return a human-readable String describing this coder.
	 *
	 * @return The friendly String
	 */
	public String getDisplayName() {
		return "LACE";
	}

	/**
	 * Return a String describing the characters not to be encoded.
	 *
	 * @return The String describing the characters
	 * not to be encoded
	 */
	public String getUnencodedChars() {
		return unencodeChars.toString();
	}

	/**
	 * Set the characters not to be encoded to those in the
	 * given String.
	 *
	 * @param charsNotToEncode The String containing the characters
	 * that are not to be encoded
	 * @see #encode(String)
	 */
	public void setUnencodedChars(String charsNotToEncode) {
		unencodeChars.clear();
		unencodeChars.addAll(charsNotToEncode);
	}
}
