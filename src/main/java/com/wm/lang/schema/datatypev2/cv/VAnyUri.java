package com.wm.lang.schema.datatypev2.cv;

import com.wm.lang.ns.NSException;

/**
 * This type is used to specify a value that is an absolute or
 * relative URI Reference, as defined in [RFC 2396].
 * No interpretation is done on the URI Reference.
 */
public class VAnyUri extends CanonicalValue {
	String _value = null;

	public boolean equals(CanonicalValue cValue) {
		// The raw strings are compared case-sensitively, with no URI normalization. The result is
		// false when either side is unset.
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
	 * @return    anyURI type id.
	 */
	public int getType() {
		return 16;
	}
	/**
	 * Sets the URI value as given.
	 *
	 * @param     lexRep href value to be set.
	 */
	public void setCanonicalValue(String lexRep) throws NSException {
		// Null is stored as given, so size stays -1 and toString returns null.
		_value = lexRep;
	}
	/**
	 * Returns the number of characters, or -1 if no value is set.
	 */
	public int size() {
		return (_value != null) ? _value.length() : -1;
	}

	/**
	 * Generate string representation of this type.
	 */
	public String toString() {
		return _value;
	}
}
