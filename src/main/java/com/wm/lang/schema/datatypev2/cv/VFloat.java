/*
 * Stores an xsd:float value as a primitive float and compares it with other canonical values at
 * float precision. Each comparison parses the other value's toString() with Float.valueOf.
 * Unparseable text makes the comparison return false.
 */
package com.wm.lang.schema.datatypev2.cv;

import com.wm.lang.ns.NSException;
import com.wm.lang.schema.datatypev2.resources.DatatypeMessageBundle;

/**
 * Datatype for float datatype.
 */
public class VFloat extends CanonicalValue {
	/**
	 * Defaults to 0.0f until setCanonicalValue succeeds; there is no separate unset state.
	 */
	float _cValue;

	/**
	 * Compares numerically with the float value of the given value.
	 */
	public boolean equals(CanonicalValue cValue) {
		if (cValue !=null && cValue.toString() != null){
			float fValue;
			try {
				// The other value is rounded to float before the comparison, so a VDouble holding
				// 0.1 compares equal to a float 0.1.
				fValue = Float.valueOf(cValue.toString()).floatValue();
				if (fValue == _cValue){
			    	return true;
				} else {
					return false;
				}
			} catch (NumberFormatException e) {
				return false;
			}
		}
		return false;
	}
	public int getType() {
		return 2;
	}


	public boolean greaterThan(CanonicalValue cValue) {
		if (cValue != null && cValue.toString() != null) {
			float fValue;
			try {
				fValue = Float.valueOf(cValue.toString()).floatValue();
				// All the ordering checks return false when either operand is NaN.
				if (_cValue > fValue){
			    	return true;
				} else {
					return false;
				}
			} catch (NumberFormatException e) {
				return false;
			}
		}
		return false;
	}
	public boolean greaterThanOrEqualTo(CanonicalValue cValue) {
		if (cValue != null && cValue.toString() != null) {
			float fValue;
			try {
				fValue = Float.valueOf(cValue.toString()).floatValue();
				if (_cValue >= fValue){
			    	return true;
				} else {
					return false;
				}
			} catch (NumberFormatException e) {
				return false;
			}
		}
		return false;
	}
	public boolean lessThan(CanonicalValue cValue) {
		if (cValue != null && cValue.toString() != null) {
			float fValue;
			try {
				fValue = Float.valueOf(cValue.toString()).floatValue();
				if (_cValue < fValue){
			    	return true;
				} else {
					return false;
				}
			} catch (NumberFormatException e) {
				return false;
			}
		}
		return false;
	}
	public boolean lessThanOrEqualTo(CanonicalValue cValue) {
		if (cValue != null && cValue.toString() != null) {
			float fValue;
			try {
				fValue = Float.valueOf(cValue.toString()).floatValue();
				if (_cValue <= fValue){
			    	return true;
				} else {
					return false;
				}
			} catch (NumberFormatException e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Implements float datatype.
	 *
	 * @param     lexRep float value to be set.
	 */
	public void setCanonicalValue(String lexRep) throws NSException {

		try {
			// Float.valueOf rounds to the nearest float, so "0.1" is stored approximately;
			// overflow such as "1e40" becomes Infinity and is not rejected.
			_cValue = Float.valueOf(lexRep).floatValue();
		} catch (NumberFormatException e) {
			throw new NSException(DatatypeMessageBundle.class,
							 DatatypeMessageBundle.INVALID_VALUE, "");
		}
	}
	public String toString() {
		// Float.toString gives, for example, "1.0E10" for 1e10; Float.valueOf parses it back to
		// the same float.
		return Float.toString(_cValue);
	}

}
