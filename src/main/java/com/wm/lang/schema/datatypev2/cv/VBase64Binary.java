package com.wm.lang.schema.datatypev2.cv;

import com.wm.lang.ns.NSException;
import com.wm.lang.schema.datatypev2.DTUtil;
import com.wm.lang.schema.datatypev2.PlugableRegex;
import com.wm.lang.schema.datatypev2.resources.DatatypeMessageBundle;

/**
 * base64Binary holds Base64-encoded arbitrary binary data. The base64Binary
 * space is the set of finite-length sequences of binary octets. For more
 * information about the encoding syntax, see RFC 3548. White space is allowed
 * in the lexical space of base64Binary. The base64Binary value space is the
 * set of all sequences of binary octets. Note: For base64Binary data, the
 * entire binary stream is encoded, not a text representation. Length is
 * measured in units of octets of binary data (the decoded data).
 */
public class VBase64Binary extends CanonicalValue {
	String _value = null;
	/**
	 * White space may appear among the data characters, and up to two '=' pads may follow, each
	 * optionally surrounded by white space.
	 */
	static final String[] strPatterns =
		{"[0-9a-zA-Z+/\\s]*(\\s)?=?(\\s)?=?(\\s)?"};
	PlugableRegex _pattern = PlugableRegex.create(0,
	 						     		     strPatterns);

	public boolean checkPattern(String s) throws NSException {
		if (_pattern != null) {
			// Without a compiled pattern every value is rejected.
			return (_pattern.match(s));
		}
		return false;
	}

	public boolean equals(CanonicalValue cValue) {
		if (cValue != null && _value != null) {
			if (_value.equals(cValue.toString())) {
			   	return true;
			}
			else {
		    		return false;
			}
		}
		return false;
	}

	/**
	 * @return    base64Binary type id.
	 */
	public int getType() {
		return 15;
	}

	public static void main(String[] args) {
		try {
			VBase64Binary vb = new VBase64Binary();
			vb.setCanonicalValue("ab    == ");
			System.out.println(vb.size());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks the value against the base64Binary pattern and requires its
	 * length without white space to be a multiple of 4.
	 *
	 * @param     lexRep base64Binary value to be set.
	 */
	public void setCanonicalValue(String lexRep) throws NSException {
		// A null lexRep is ignored, and any earlier value stays in place.
		if (lexRep != null) {
			String s = DTUtil.squeeze(lexRep);
			// The pattern is matched against the raw string, but the multiple-of-4 check uses the
			// squeezed form. White space therefore never counts toward the length.
			if (!checkPattern(lexRep) || (s.length() % 4) != 0) {
			throw new NSException(DatatypeMessageBundle.class,
							DatatypeMessageBundle.NOT_MATCH_PATTERN_MSG, "");
			}
			_value = lexRep;
		}
	}
	/**
	 * Returns the number of decoded octets, or -1 if no value is set.
	 */
	public int size() {
		if (_value != null) {
			// Padding becomes spaces so the squeeze drops it as well. For example, "ab==" leaves 2
			// characters, and 2*3/4 truncates to 1 octet.
			String s = _value.replace('=', ' ');
			s = DTUtil.squeeze(s);
			return (s.length()*3/4);
		}
		return -1;
	}
	/**
	 * Generate string representation of this type.
	 */
	public String toString() {
		return _value;
	}
}
