/*
 * Static helpers that percent-encode strings and name/value collections into form-style query
 * strings, and decode such strings back. Each string encoder goes through encode(String, String,
 * boolean). It writes characters marked in dontNeedEncoding as themselves, with space as '+', and
 * writes every other character as %XX groups of its bytes. The hex case is fixed once at class
 * load. The collection encoders join pairs with '&' by passing a running pair count through
 * appendValue. Decoding goes through unescape, which decode retries under several encodings until
 * one parse succeeds; decodePairs applies decode to each name and value of a query string.
 */
package com.wm.net;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Config;
import com.wm.util.EncUtil;
import com.wm.util.List;
import com.wm.util.Values;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.StringTokenizer;

public class EncodeURL {
	/**
	 * Only static members exist; the private constructor keeps the class from being instantiated.
	 */
	private EncodeURL() {
	}

	/**
	 * Indexed by character code. A set bit means encode writes that character unescaped. Codes
	 * above 255 read as unset and are always escaped.
	 */
	static BitSet dontNeedEncoding = new BitSet(256);
	/**
	 * Read once at class load. The first argument to Config.getProperty acts as the fallback, so
	 * only a value other than "true" switches to lower case, e.g. "%2f" instead of "%2F".
	 */
	static boolean encodeToUpperCase;

	static {
		int i;
		for (i = 'a'; i <= 'z'; i++) {
			dontNeedEncoding.set(i);
		}
		for (i = 'A'; i <= 'Z'; i++) {
			dontNeedEncoding.set(i);
		}
		for (i = '0'; i <= '9'; i++) {
			dontNeedEncoding.set(i);
		}
		dontNeedEncoding.set(' '); /* encoding a space to a + is done in the encode() method */
		dontNeedEncoding.set('-');
		dontNeedEncoding.set('_');
		dontNeedEncoding.set('.');
		dontNeedEncoding.set('*');
		dontNeedEncoding.set('@');
		
		// upper-case hex digits are the default
		encodeToUpperCase = Config.getProperty("true", "watt.net.encodeToUpperCase").equals("true");
	}

	/**
	 * Appends one key and its value(s) to code and returns the updated count of pairs written; a
	 * count above zero means '&' must precede the next pair. A null value writes the bare key with
	 * no '='. A String writes key=value. A String[] writes one key=value per element, repeating
	 * the key, and a null element gives "key=". Any other type writes nothing and leaves the count
	 * unchanged. Example: key "a", value {"x y", null}, count 0 appends "a=x+y&a=" and returns 2.
	 */
	static int appendValue(StringBuffer code, int numVals, String key, Object val, String enc) throws UnsupportedEncodingException {
		if (val == null)
        {
            // Post-increment tests the old count, so only the first pair goes without a leading
            // '&'.
            if (numVals++ > 0) code.append('&');
            code.append(encode(key, enc));
            return numVals;
        }
		String[] v = null;                                      
		if( val instanceof String ) 
		{
			v = new String[1];
			v[0] = (String)val;
		}
		else if(val instanceof String[])
		{
			v = (String[])val;
		}
		else if (val != null) return numVals;

		// An empty String[] writes nothing and leaves the count as it was.
		for (int i = 0; i < v.length; i++) {
			if (numVals++>0)
				code.append('&');
			code.append(encode(key, enc)).append('=');
			if (v[i] != null) {
				code.append(encode(v[i], enc));
			}
		}
		return numVals;
	}


	/**
	 * Any UnsupportedEncodingException is swallowed, so the caller sees null instead.
	 */
	public static String decode(String s) {
		String ret = null;
		try {
			ret = EncodeURL.decode(s, null);
		} catch (UnsupportedEncodingException ex) {
		};
		return ret;
	}
	
	/**
	 * Tries unescape under up to four encodings in turn and returns the first non-null result: enc
	 * (or the net encoding when enc is null), then the URL encoding, then the platform default,
	 * then ISO-8859-1. Each attempt first converts s to bytes in that same encoding. unescape
	 * gives null when a '%' is not followed by two parseable hex characters. For input like
	 * "100%", every attempt fails and null is returned. A null s throws NullPointerException.
	 */
	public static String decode(String s, String enc) throws UnsupportedEncodingException {
			String ret = null;
			ByteArrayOutputStream out = new ByteArrayOutputStream(s.length());
			byte[] b;
			if (enc != null)
				b = s.getBytes(enc);
			else {
				enc = EncUtil.getNetEncoding();
				b = s.getBytes(enc);
			}
			byte[] bout = null;
			ret = unescape(b, enc);
			
			if (ret == null) {
				// handle a 2nd common encoding
				if (!(EncUtil.getURLEncoding().equalsIgnoreCase(enc))) {
					enc = EncUtil.getURLEncoding();
					b = s.getBytes(enc);
					ret = unescape(b, enc);
				}
				if (ret == null) {
					// fall back to the platform default encoding
					enc = null;
					b = s.getBytes();
					ret = unescape(b);
					if (ret == null) {
						// one last attempt with ISO-8859-1
						enc = "8859_1";
						b = s.getBytes(enc);
						ret = unescape(b, enc);
						if (ret == null)
							return null;
					}
				}
			}
			
			return ret;
		}

		/**
		 * Decodes into a fresh Values.
		 */
		public static Values decodePairs(String urlString) {
			return decodePairs(urlString, new Values());
		}

		/**
		 * An UnsupportedEncodingException is swallowed and null returned.
		 */
		public static Values decodePairs(String urlString, Values pairs) {
			Values ret = null;
			try {
				ret = decodePairs(urlString, pairs, null);
			}
			catch (UnsupportedEncodingException ex) {
			};
			return ret;
		}

		public static Values decodePairs(String urlString, Values pairs, String enc) throws UnsupportedEncodingException {
			if (pairs == null)
				pairs = new Values();
			int idx;
			/* remove (trim) any prefixed URL. */
			if ((idx = urlString.indexOf('?')) >= 0)
				urlString = urlString.substring(idx + 1, urlString.length());
			StringTokenizer st = new StringTokenizer(urlString, "&");
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				// idx <= 0 covers both a token with no '=' and one with an empty name.
				if ((idx = token.indexOf('=')) <= 0)
					continue;
				String tname = token.substring(0, idx);
				tname = EncodeURL.decode(tname, enc);
				// Everything after the first '=' is the value, so a value may itself contain '='.
				String tval = token.substring(idx + 1);
				tval = EncodeURL.decode(tval, enc);
				pairs.put(tname, tval);
			}

			return pairs;
		}

		/**
		 * Walks the cursor in its order, skips null keys, and lets appendValue format each pair.
		 * The cursor is released after the loop.
		 */
		public static String encode(IData pairs, String enc) throws UnsupportedEncodingException {
			StringBuffer code = new StringBuffer();
			int numVals = 0;
			if (pairs != null) {
				IDataCursor cursor = pairs.getCursor();
				while (cursor.next()) {
					String key = cursor.getKey();
					if (key == null) continue;
					numVals = appendValue(code, numVals, key, cursor.getValue(), enc);
				}
				cursor.destroy();
			}
			if (code.length() == 0)
				return "";
			return code.toString();
		}

		public static String encode(IData pairs, String[][] nvpairs, String urlString, String enc) throws UnsupportedEncodingException {
			return encode(pairs, nvpairs, urlString, enc, false);
		}

		/**
		 * Joins three sources in a fixed order through one pair counter: the IData pairs, then
		 * each nvpairs row, then urlString as the last segment. For a row {key, val}: a null val
		 * writes only the key; a null or empty key writes only the encoded val; otherwise key=val
		 * is written. Each row needs at least two elements, or arg[1] throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public static String encode(IData pairs, String[][] nvpairs, String urlString, String enc, boolean encodeUrlString) throws UnsupportedEncodingException {
			StringBuffer code = new StringBuffer();
			int numVals = 0;

			if (pairs != null) {
				IDataCursor id = pairs.getCursor();
				while (id.next()) {
					String key = id.getKey();
					if (key == null) continue;
					numVals = appendValue(code, numVals, key, id.getValue(), enc);
				}	//while (id.next())
				id.destroy();
			}
			if (nvpairs != null) {
				for (int i = 0; i < nvpairs.length; i++) {
					String arg[] = nvpairs[i];
					String key = arg[0];
					String val = arg[1];
					if (val == null) {
						if (numVals++>0)
							code.append('&');
						code.append(encode(key)); /* encode the whole key */
					}
					else {
						if (key == null || key.length() == 0) {
							if (numVals++>0)
								code.append('&');
							/* encode the whole value */
							code.append(encode(val, enc));
						} else {
							if (numVals++>0)
								code.append('&');
							code.append(encode(key, enc)).append('=').append(encode(val, enc));

						}
					}
				}
			}
			if (urlString != null && urlString.length() != 0)
            {
		    	if (numVals++>0) code.append('&');
                // dontEncodeAscii mode leaves printable ASCII such as '%', '=' and '&' as is. Only
                // control characters and codes from 127 up are escaped, and space still becomes
                // '+'. Example with UTF-8: "a=b%20 é" becomes "a=b%20+%C3%A9".
                if (encodeUrlString)
                {
					code.append(encode(urlString, enc, true));
                }
                else
                {
                    //Currently, urlString can contain a sequence of "%xx". If this string is encoded further,
                    //"%xx" should be left alone.
                    code.append(urlString);
                }
			}

			if (code.length() == 0)
				return "";
			return code.toString();
		}

		public static String encode(List keys, List values) {
			String ret = null;
			try {
				ret = encode(keys, values, null);
			}
			catch (UnsupportedEncodingException ex) {
			};
			return ret;
		}

		/**
		 * Pairs each non-null key with the element at the same index in values, so values must be
		 * at least as long as keys.
		 */
		public static String encode(List keys, List values, String enc) throws UnsupportedEncodingException {
			StringBuffer code = new StringBuffer();
			int numVals = 0;

			if (keys != null && keys.size() > 0) {
				int kSize = keys.size();
				for (int i = 0; i < kSize; i++){
					String key = (String)keys.elementAt(i);
					if (key == null) continue;
					numVals = appendValue(code, numVals, key, values.elementAt(i), enc);
				}
			}
			if (code.length() == 0)
				return "";
			return code.toString();
		}

		public static String encode(Values pairs) {
			String ret = null;
			try {
				ret = encode(pairs, null);
			}
			catch (UnsupportedEncodingException ex) {
			};
			return ret;
		}

		/**
		 * Pair order follows the Values key enumeration; each value is looked up by its key.
		 */
		public static String encode(Values pairs, String enc) throws UnsupportedEncodingException {
			StringBuffer code = new StringBuffer();
			int numVals = 0;
			if (pairs != null) {
				Enumeration e = pairs.keys();
				while (e.hasMoreElements()) {
					String key = (String) e.nextElement();
					if (key == null) continue;
					numVals = appendValue(code, numVals, key, pairs.get(key), enc);
				}
			}
			if (code.length() == 0)
				return "";
			return code.toString();
		}

		public static String encode(Values pairs, String[][] nvpairs, String urlString) {
			String ret = null;
			try {
				ret = encode(pairs, nvpairs, urlString, null);
			}
			catch (UnsupportedEncodingException ex) {
			};
			return ret;
		}

		/**
		 * Passes pairs as IData to the four-argument overload, which leaves urlString unescaped.
		 */
		public static String encode(Values pairs, String[][] nvpairs, String urlString, String enc) throws UnsupportedEncodingException {
			return encode((IData)pairs, nvpairs, urlString, enc);
		}

		public static String encode(String s) {
			String out = null;
			try {
				out = EncodeURL.encode(s, null);
			}
			catch (UnsupportedEncodingException ex) {
			};
			return out;
		}
		
		public static String encode(String s, String enc) throws UnsupportedEncodingException
		{
		    return encode(s, enc, false);
		}
		
		/**
		 * Writes the result byte by byte. Characters in dontNeedEncoding are written as
		 * themselves, space as '+'. With dontEncodeAscii, other codes 33 to 126 are also written
		 * unchanged. Every other character is converted to bytes in enc, or by EncUtil.getNetBytes
		 * when enc is null or empty, and each byte is written as '%' plus two hex digits. Example
		 * with enc "UTF-8" in upper-case mode: "a b/é" gives "a+b%2F%C3%A9".
		 */
		public static String encode(String s, String enc, boolean dontEncodeAscii) throws UnsupportedEncodingException {
			ByteArrayOutputStream out = new ByteArrayOutputStream(s.length());

			for (int i = 0; i < s.length(); i++) {
				int c = (int) s.charAt(i);
				if (dontNeedEncoding.get(c)) {
					if (c == ' ')
					{
						c = '+';
					}
					out.write(c);
				} else if (!dontEncodeAscii || c <= 32 || c >= 127) {
					// Each character is converted on its own, so a multi-byte character produces
					// several %XX groups.
					String s1 = s.substring(i, i + 1);
					byte ba[];
					if (enc == null || enc.length() == 0)
						ba = EncUtil.getNetBytes(s1);
					else
						ba = s1.getBytes(enc);

					if (encodeToUpperCase) {
						for (int j = 0; j < ba.length; j++) {
							out.write('%');
							// Masking after the shift drops sign extension from negative bytes.
							// Example: 0xC3 is -61, and -61 >> 4 is -4; -4 & 0xF is 12, which
							// gives the digit 'C'.
							out.write(Character.toUpperCase(Character.forDigit(ba[j] >> 4 & 0xF, 16)));
							out.write(Character.toUpperCase(Character.forDigit(ba[j] & 0xF, 16)));
						}
					}
					else {
						for (int j = 0; j < ba.length; j++) {
							out.write('%');
							out.write(Character.toLowerCase(Character.forDigit(ba[j] >> 4 & 0xF, 16)));
							out.write(Character.toLowerCase(Character.forDigit(ba[j] & 0xF, 16)));
						}		
					}
					
				}
				else {
					out.write(c);
				}
			}

			// Every byte written above is ASCII, so both branches give the same text under any
			// ASCII-compatible charset.
			if (enc == null)
				return out.toString(EncUtil.getURLEncoding());
			else
				return out.toString();
		}


		public static String encode(java.lang.String[][] nvpairs) {
			String ret = null;
			try {
				ret = encode(nvpairs, null);
			}
			catch (UnsupportedEncodingException ex) {
			};
			return ret;
		}

		/**
		 * Applies the same row rules as the nvpairs part of the five-argument encode. Example:
		 * {{"a","1 2"},{null,"x"},{"k",null}} gives "a=1+2&x&k".
		 */
		public static String encode(java.lang.String[][] nvpairs, String enc) throws
			UnsupportedEncodingException {
			StringBuffer code = new StringBuffer();
			int numVals = 0;

			if (nvpairs != null) {
				for (int i = 0; i < nvpairs.length; i++) {
					String arg[] = nvpairs[i];
					String key = arg[0];
					String val = arg[1];
					if (val == null) {
						if (numVals++>0)
							code.append('&');
						code.append(encode(key)); /* encode the whole key */
					}
					else {
						if (key == null || key.length() == 0) {
							if (numVals++>0)
								code.append('&');

							/* Encode the whole value */
							code.append(encode(val, enc));
						} else {
							if (numVals++>0)
								code.append('&');
							code.append(encode(key, enc)).append('=').append(encode(val, enc));
						}
					}
				}
			}

			if (code.length() == 0)
				return "";
			return code.toString();
		}

		private static boolean isHex(char c) {
			return (
				(c >= '0' && c <= '9') ||
				(c >= 'a' && c <= 'f') ||
				(c >= 'A' && c <= 'F'));
		}
	
		
		/**
		 * <code>inBytes</code> sequence of bytes that is to be unescaped
		 */
		public static String unescape( byte[] inBytes )
			throws UnsupportedEncodingException
		{
			// Null encoding and no upto limit, so the whole array is unescaped.
			return unescape( inBytes, null, -1 );
		}
	
		/**
		 * <code>inBytes</code> sequence of bytes that is to be unescaped
		 * <code>upto</code> a character; only the bytes before its first occurrence are unescaped and the rest
		 * is copied unchanged. The complete value is unescaped if <code>upto</code> is <code>-1</code>.
		 */
		public static String unescape( byte[] inBytes, int upto )
			throws UnsupportedEncodingException
		{
			return unescape( inBytes, null, upto );
		}
	
		/**
		 * <code>inBytes</code> sequence of bytes that is to be unescaped
		 * <code>enc</code> character encoding used to convert between bytes and Strings. If <code>null</code>,
		 * the default encoding is used.
		 */
		public static String unescape( byte[] inBytes, String enc )
			throws UnsupportedEncodingException
		{
			return unescape( inBytes, enc, -1 );
		}
	
		/**
		 * <code>inBytes</code> sequence of bytes that is to be unescaped
		 * <code>enc</code> character encoding used to convert between bytes and Strings. If <code>null</code>,
		 * the default encoding is used.
		 * <code>upto</code> a character; only the bytes before its first occurrence are unescaped and the rest
		 * is copied unchanged. The complete value is unescaped if <code>upto</code> is <code>-1</code>.
		 */
		public static String unescape( byte[] inBytes, String enc, int upto )
			throws UnsupportedEncodingException
		{
			// Null input yields null rather than an exception.
			if( inBytes == null )
				return( null );
	
			// len counts the leading bytes to unescape. With upto, the bytes are decoded to text
			// and cut before the first upto character, then re-encoded to count its bytes.
			// Example: "a%20b?x%20" with upto '?' gives len 5, so the result is "a b?x%20".
			int len = -1;
			if( upto != -1 )
			{
				String tmp = EncUtil.getString( inBytes, enc );
				if( tmp == null )
					return( null );
	
				int ndx = tmp.indexOf( upto );
				if( ndx != -1 )
				{
					tmp = tmp.substring( 0, ndx );
					len = ( enc != null ? tmp.getBytes( enc ) : tmp.getBytes() ).length;
				}
			}
	
			// if 'len' == -1, then there was no 'upto' character found, so just use full number of bytes
			if( len == -1 )
				len = inBytes.length;
	
			char ch;
			// Unescaping never lengthens the data, so an array the size of the input is enough;
			// outBytes trims it to outCount.
			byte[] tmpBytes = new byte[inBytes.length];
	
			int i = 0;
			int outCount = 0;
			while( i < len )
			{
				// Casting a negative byte to char gives a code above 0xFF, which matches no case
				// and is copied unchanged.
				switch( ch = (char)inBytes[i] )
				{
					case '+':
						tmpBytes[outCount] = ' ';
						break;
	
					// '%' takes the next two bytes as hex. i moves past them here and again after
					// the switch, so each escape uses three input bytes for one output byte.
					// Example: "%41" gives 65, 'A'. A short tail or non-hex characters throw
					// inside the try, and the whole call returns null.
					case '%':
						try
						{
							String hexStr;
							if( enc != null )
								hexStr = new String( inBytes, ++i, 2, enc );
							else
								hexStr = new String( inBytes, ++i, 2 );
	
							++i;
							byte escChar =
								(byte)Integer.valueOf( hexStr, 16 ).intValue();
							tmpBytes[outCount] = escChar;
						}
						catch( Exception ex )
						{
							return( null );
						}
	
						break;
	
					default:
						tmpBytes[outCount] = inBytes[i];
						break;
				}
	
				++i;
				++outCount;
			}

			// append rest of input as un-escaped conversion
			if( len != inBytes.length )
			{
				for( i=len; i<inBytes.length; i++ )
				{
					tmpBytes[outCount] = inBytes[i];
					++outCount;
				}
			}

			byte[] outBytes = new byte[outCount];
			System.arraycopy( tmpBytes, 0, outBytes, 0, outBytes.length );
	
			// The output bytes are turned back into text with the same encoding used for the hex
			// digits.
			return( EncUtil.getString( outBytes, enc ) );
		}
	}
