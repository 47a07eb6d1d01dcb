package com.wm.lang.schema.datatypev2.cv;

import com.wm.lang.ns.NSException;
import com.wm.lang.schema.datatypev2.PlugableRegex;
import com.wm.lang.schema.datatypev2.resources.DatatypeMessageBundle;

/**
 *
 * hexBinary represents arbitrary hex-encoded binary data. The "value space"
 * of hexBinary is the set of finite-length sequences of binary octets. The
 * "lexical space" of hexBinary consists of strings of hexadecimal digits,
 * with each digit pair representing a octet. The mapping from binary data
 * to a hexadecimal digit sequence is as follows. Each octet is a two-digit
 * hexadecimal number (digits in 0-9A-F; hex letters can be in either case
 * when used in hexBinary, per Footnote 6 of Appendix D in [XML Schema:
 * Datatypes]). To form the octet we convert to binary, noting that the
 * leftmost (or first) binary digit is both the most significant and is
 * leftmost in the two-digit hex encoding, and take four binary digits from
 * the stream at a time, converting each four-bit quartet into hex. This is
 * the same as the "Base 16 Alphabet" in [RFC 3548], which is incorporated
 * by reference.
 *
 */
public class VHexBinary extends CanonicalValue {
	String _value = null;
	/**
	 * The pattern allows only pairs of hex digits in either case, with no white space or sign.
	 */
	static final String[] strPatterns = {"([0-9a-fA-F][0-9a-fA-F])*"};
	PlugableRegex _pattern = PlugableRegex.create(0,
	 						     		     strPatterns);

	public boolean checkPattern(String s) throws NSException {
		if (_pattern != null) {
			return (_pattern.match(s));
		}
		// Without a compiled pattern every value is rejected.
		return false;
	}

	public boolean equals(CanonicalValue cValue) {
		if (cValue != null && _value != null) {
			// The comparison ignores case, so "0A" equals "0a", since hex letters may be in either
			// case. Each side keeps its original text.
			if (_value.equalsIgnoreCase(cValue.toString())) {
			   	return true;
			}
			else {
		    		return false;
			}
		}
		return false;
	}

	/**
	 * @return    hexBinary type id.
	 */
	public int getType() {
		return 14;
	}

	/**
	 * Checks the value against the hexBinary pattern and stores it.
	 *
	 * @param     lexRep hexBinary value to be set.
	 */
	public void setCanonicalValue(String lexRep) throws NSException {
		// A null lexRep is ignored, and any earlier value stays in place.
		if (lexRep != null) {
			if (!checkPattern(lexRep)) {
				throw new NSException(DatatypeMessageBundle.class,
								DatatypeMessageBundle.NOT_MATCH_PATTERN_MSG, "");
			}
			_value = lexRep;
		}
	}
	/**
	 * Returns the number of octets, or -1 if no value is set.
	 */
	public int size() {
		// Two digits make one octet, so "0A1B" is 2.
		return (_value != null) ? (_value.length()/2) : -1;
	}
	/**
	 * Generate string representation of this type.
	 */
	public String toString() {
		return _value;
	}
}
