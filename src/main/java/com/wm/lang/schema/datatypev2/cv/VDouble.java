/*
 * Stores an xsd:double value as a primitive double and compares it with other canonical values.
 * Each comparison parses the other value's toString() with Double.valueOf. Text that does not
 * parse gives false instead of an exception.
 */
package com.wm.lang.schema.datatypev2.cv;

import com.wm.lang.ns.NSException;
import com.wm.lang.schema.datatypev2.resources.DatatypeMessageBundle;

/**
 * Datatype for double datatype.
 */

public class VDouble extends CanonicalValue {
	/**
	 * A primitive with no unset state: before any set call it is 0.0, so comparisons treat an
	 * unset value as zero.
	 */
	double _cValue;

	/**
	 * Compares numerically with the double value of the given value.
	 */
	public boolean equals(CanonicalValue cValue) {
		if (cValue !=null && cValue.toString() != null){
			double fValue;
			try {
				fValue = Double.valueOf(cValue.toString()).doubleValue();
				// Uses primitive ==, so a NaN on either side is never equal, even to another NaN.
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
		return 3;
	}

	public boolean greaterThan(CanonicalValue cValue) {
		if (cValue != null && cValue.toString() != null) {
			double fValue;
			try {
				// Any canonical value with numeric text can be compared; for example, a VDecimal
				// "2.5" parses to 2.5.
				fValue = Double.valueOf(cValue.toString()).doubleValue();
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
			double fValue;
			try {
				fValue = Double.valueOf(cValue.toString()).doubleValue();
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
			double fValue;
			try {
				fValue = Double.valueOf(cValue.toString()).doubleValue();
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
			double fValue;
			try {
				fValue = Double.valueOf(cValue.toString()).doubleValue();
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
	 * Implements double datatype.
	 *
	 * @param     lexRep double value to be set.
	 */
	public void setCanonicalValue(String lexRep) throws NSException {
		try {
			// Double.valueOf accepts forms such as "1e3", "NaN" and "Infinity", and trims
			// surrounding whitespace.
			_cValue = Double.valueOf(lexRep).doubleValue();
		} catch (NumberFormatException e) {
			throw new NSException(DatatypeMessageBundle.class,
							  DatatypeMessageBundle.INVALID_VALUE, "");
		}
	}
	public String toString() {
		// Java's own format is used, so 1e10 prints as "1.0E10" and 100 as "100.0"; Double.valueOf
		// reads both back.
		return Double.toString(_cValue);
	}
}
