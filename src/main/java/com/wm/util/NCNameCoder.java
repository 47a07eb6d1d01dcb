package com.wm.util;

/**
 * A NCNameCoder instances encodes and decodes non-NCNames.
 */
class NCNameCoder implements XML10Constants {
	/**
	 * Checks which characters are valid in an NCName.
	 */
	private CharacterClassChecker _charChecker;

	/**
	 * Lookup table of the characters accepted as hex digits.
	 */
	private static final boolean[] HEX_CHAR_SET = new boolean[71];
	
	static {
		HEX_CHAR_SET['0'] = true;
		HEX_CHAR_SET['1'] = true;
		HEX_CHAR_SET['2'] = true;
		HEX_CHAR_SET['3'] = true;
		HEX_CHAR_SET['4'] = true;
		HEX_CHAR_SET['5'] = true;
		HEX_CHAR_SET['6'] = true;
		HEX_CHAR_SET['7'] = true;
		HEX_CHAR_SET['8'] = true;
		HEX_CHAR_SET['9'] = true;
		HEX_CHAR_SET['A'] = true;
		HEX_CHAR_SET['B'] = true;
		HEX_CHAR_SET['C'] = true;
		HEX_CHAR_SET['D'] = true;
		HEX_CHAR_SET['E'] = true;
		HEX_CHAR_SET['F'] = true;
	}
	
	/**
	 * 16 hex characters.
	 */
	private final static char[] HEX = new char[] {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

	/**
	 * US ASCII 0.
	 */
	private final static byte ASCII_0 = 48;
	
	/**
	 * US ASCII A.
	 */
	private final static byte ASCII_A = 65;

	/**
	 * The zero hex digit.
	 * This needs to be the same char type that the hexChar(int) method returns.
	 */
	private final static char ZERO = '0';
     /**
	 * Creates a coder using the given character checker.
	 */
	NCNameCoder(CharacterClassChecker checker) {
		_charChecker = checker;
	}

	/**
	 * Decode an encoded string.
	 * @param name
	 * @return the decoded string
	 */
	String decode(String name) {
		final int size = name.length();
		
		if (size < 1) 
			return name;
		
		final StringBuffer buf;
		
		char c1, c2, c3, c4, c5, c6, c7, c8;
		
		buf = new StringBuffer(size);
		
		synchronized(buf) {
			for (int i = 0; i < size; i++) {
				final char c = name.charAt(i);
				// "_xHHHH_" or "_xHHHHHHHH_" escapes a single character.
				if (c == '_' && i + 1 < size && name.charAt(i + 1) == 'x') {
					
					if (i + 6 < size && name.charAt(i + 6) == '_') {
						c5 = name.charAt(i + 2);
						c6 = name.charAt(i + 3);
						c7 = name.charAt(i + 4);
						c8 = name.charAt(i + 5);
							
						if (valid(c5, c6, c7, c8)) {
							decode(buf, c5, c6, c7, c8);
							i += 6;
							continue;
						}
					} else if (i + 10 < size && name.charAt(i + 10) == '_') {
						c1 = name.charAt(i + 2);
						c2 = name.charAt(i + 3);
						c3 = name.charAt(i + 4);
						c4 = name.charAt(i + 5);
						c5 = name.charAt(i + 6);
						c6 = name.charAt(i + 7);
						c7 = name.charAt(i + 8);
						c8 = name.charAt(i + 9);
	
						if (valid(c1, c2, c3, c4) && valid(c5, c6, c7, c8)) {
							decode(buf, c1, c2, c3, c4, c5, c6, c7, c8);
							i += 10;
							continue;
						}
					}
				}
				buf.append(c);
			}
		
			return buf.toString();
		}
	}
	
	
	/**
	 * Decode 4 encoded hex digits and append the character to the buffer.
	 * @param buf
	 * @param U5
	 * @param U6
	 * @param U7
	 * @param U8
	 */
	private void decode(StringBuffer buf, char U5, char U6, char U7, char U8) {
		
		char c = (char) (
			      (hexCharToInt(U5) << 12) 
			    | (hexCharToInt(U6) << 8) 
			    | (hexCharToInt(U7) << 4) 
			    |  hexCharToInt(U8));

		if (c != 0xFFFF)
			buf.append(c);
	}

	/**
	 * Decode 8 encoded hex digits and append the character to the buffer.
	 * @param buf
	 * @param U1
	 * @param U2
	 * @param U3
	 * @param U4
	 * @param U5
	 * @param U6
	 * @param U7
	 * @param U8
	 */
	private void decode(StringBuffer buf, char U1, char U2, char U3, char U4, char U5, char U6, char U7, char U8) {
		
		int c = (
			      (hexCharToInt(U1) << 28) 
			    | (hexCharToInt(U2) << 24) 
			    | (hexCharToInt(U3) << 20) 
			    | (hexCharToInt(U4) << 16) 
			    | (hexCharToInt(U5) << 12) 
			    | (hexCharToInt(U6) << 8) 
			    | (hexCharToInt(U7) << 4) 
			    |  hexCharToInt(U8));
		
		
		if (c != 0xFFFF && Character.isValidCodePoint(c))
			buf.appendCodePoint(c);
		else if ((char) c != 0xFFFF)
			buf.append((char) c);
	}
	

	/**
	 * Encode a string.
	 * is transformed into a NCName valid name.
	 * @param name
	 * @return the encoded string
	 */
	String encode(String name) {
		final int size = name.length();
		int delta = 0;
		char c;
		boolean isXML = false;
		boolean isUnderscoreX = false;
		final int firstThree = Math.min(3, size);
		final boolean[] flags = new boolean[size];
		
		if (size < 1)
			return name;
		else {
			c = name.charAt(0);
			if (_charChecker.firstChar(c))
				flags[0] = true;
			else
				delta += 6;
			
			if (c == 'x' || c == 'X')
				isXML = true;
			
			if (c == '_')
				isUnderscoreX = true;

		}
		
		// Case specific parsing.
		int i = 1;

		for (; i < firstThree; i++) {
			c = name.charAt(i);
			
			if (_charChecker.NCNameChar(c)) {
				flags[i] = true;
				
				// Check for XML.
				if (isXML && i == 1 && c != 'm' && c != 'M') isXML = false;
				if (isXML && i == 2 && (c == 'l' || c == 'L')) {
					flags[0] = false;
					delta += 6;
				}
				
				if (isUnderscoreX && c == 'x') {
					delta += 6;
					flags[i - 1] = false;
				} else {
					flags[i] = true;
				}
				 
				if (c == '_') {
					isUnderscoreX = true;
				} else {
					isUnderscoreX = false;
				}
				
			} else {
				delta += 6;
				isXML = false;
				isUnderscoreX = false;
			}
		}
		
		for (; i < size; i++) {
			c = name.charAt(i);

			if (_charChecker.NCNameChar(c)) {
				flags[i] = true;
				
				if (isUnderscoreX && c == 'x') {
					delta += 6;
					flags[i - 1] = false;
				} else {
					flags[i] = true;
				}
				
				if (c == '_') {
					isUnderscoreX = true;
				} else {
					isUnderscoreX = false;
				}
				
			} else {
				delta += 6;
				isUnderscoreX = false;
			}
		}

		if (delta == 0) {
			return name;
		} else {
			final StringBuffer buf;
			
			buf = new StringBuffer(delta + size);
			
			synchronized (buf) {
				for (int ip = 0; ip < size; ip++) {
					c = name.charAt(ip);
					
					if (flags[ip]) {
						buf.append(c);
					} else { 
						encode(buf, c);
					}
				}
				
				return buf.toString();
			}
		}
	}
	
	/**
	 * Encode a char.
	 * @param buf
	 * @param ch
	 */
	private void encode(StringBuffer buf, char ch) {
		buf.append("_x");
		
		char u1 = hexChar((ch >> 28) & 15), u2 = hexChar((ch >> 24) & 15), u3 = hexChar((ch >> 20) & 15), u4 = hexChar((ch >> 16) & 15);
		
		if (u1 != ZERO || u2 != ZERO || u3 != ZERO || u4 != ZERO) {
			buf.append(u1);
			buf.append(u2);
			buf.append(u3);
			buf.append(u4);
		}
		
		buf.append(hexChar((ch >> 12) & 15));
		buf.append(hexChar((ch >> 8) & 15));
		buf.append(hexChar((ch >> 4) & 15));
		buf.append(hexChar((ch) & 15));
		
		buf.append('_');
	}

	
	/**
	 * Return the hex char representation of a val defined by 0 <= val < 16.
	 * @param val
	 * @return
	 */
	private static char hexChar(int val) {
		return HEX[val];
	}
	
	/**
	 * Returns the value of a hexadecimal char.
	 * If the char is not A-F or 0-9, the results are undefined.
	 * 
	 * @param hexChar
	 * @return the value of the digit
	 */
	private int hexCharToInt(char hexChar) {
		final int ch = hexChar & 0xFF;
		
		if (ch >= ASCII_A)
			return ch - ASCII_A + 10;
		else 
			return ch - ASCII_0;
	}
	
	/**
	 * Return true if ch is one of the characters in HEX_CHAR_SET.
	 * 
	 * @param ch
	 * @return
	 */
	private boolean isHex(char ch) {
		return ch < HEX_CHAR_SET.length && HEX_CHAR_SET[ch];
	}
	
	private boolean valid(char c1, char c2, char c3, char c4) {
		return isHex(c1) && isHex(c2) && isHex(c3) && isHex(c4);
	}

	
}
