/*
 * Stores an xsd:decimal value as a BigDecimal and compares it with other values numerically. The
 * setter parses the text, and each comparison parses the other value's toString() the same way, so
 * any canonical value whose text is numeric can be compared. getAsData/getValues and
 * setFromData/setValues move the value to and from a single-entry record under the key
 * CANONICAL_DECIMAL_VALUE. The facet helpers fractionDigits and totalDigits read the stored
 * BigDecimal directly.
 */
package com.wm.lang.schema.datatypev2.cv;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSException;
import com.wm.lang.schema.datatypev2.DTUtil;
import com.wm.lang.schema.datatypev2.resources.DatatypeMessageBundle;
import com.wm.util.Values;

import java.math.BigDecimal;

/**
 * Datatype for decimal patterns.
 */
public class VDecimal extends CanonicalValue {
	/**
	 * Null until a value is parsed or restored; getters and comparisons treat null as "no value".
	 */
	BigDecimal _value = null;
	public static final String CANONICAL_DECIMAL_VALUE =  "cDecimalValue";

	/**
	 * Compares numerically with the decimal value of the given value.
	 */
	public boolean equals(CanonicalValue cValue) {
		if (cValue !=null && _value != null && cValue.toString() != null){
			BigDecimal deValue;
			try {
				deValue = new BigDecimal(cValue.toString());
				// compareTo ignores scale, so "1.0" equals "1.00"; BigDecimal.equals would not.
				if (_value.compareTo(deValue) == 0){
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
	 * Specifies number of the digits in the fraction part (after the decimal
	 * point).
	 */
	public int fractionDigits() {
		// Scale counts trailing zeros ("1.50" gives 2) and can be negative for exponent input
		// ("1E+3" gives -3).
		return _value != null ? _value.scale(): -1;
	}

	public IData getAsData() {
		Object[][] o = new Object[1][2];

		o[0][0] = CANONICAL_DECIMAL_VALUE;

		// BigDecimal.toString is used here, which can produce exponent notation, unlike
		// toPlainString in toString(); setFromData accepts either form.
		o[0][1] = (_value != null ? _value.toString() : null);
		return IDataFactory.create(o);
	}

	public int getIntValue() {
		if (_value == null) {
			// An unset value returns -1, the same as a stored -1.
			return -1;
		} else {
			// Truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
			return _value.intValue();
		}
	}

	public int getType() {
		return 4;
	}

	public Values getValues() {
		Object[][] o = new Object[1][2];

		o[0][0] = CANONICAL_DECIMAL_VALUE;
		o[0][1] = (_value != null ? _value.toString() : null);
		return new Values(o);
	}

	public boolean greaterThan(CanonicalValue cValue) {
		if (cValue != null && _value != null && cValue.toString() != null) {
			BigDecimal deValue;
			try {
				deValue = new BigDecimal(cValue.toString());
				if (_value.compareTo(deValue) > 0){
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
		if (cValue != null && _value != null && cValue.toString() != null) {
			BigDecimal deValue;
			try {
				deValue = new BigDecimal(cValue.toString());
				if (_value.compareTo(deValue)  >= 0){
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
		if (cValue != null && _value != null && cValue.toString() != null) {
			BigDecimal deValue;
			try {
				deValue = new BigDecimal(cValue.toString());
				if (_value.compareTo(deValue) < 0){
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
		if (cValue != null && _value != null && cValue.toString() != null) {
			BigDecimal deValue;
			try {
				deValue = new BigDecimal(cValue.toString());
				if (_value.compareTo(deValue) <= 0){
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

	public static void main(String[] args) {
		VDecimal vd = new VDecimal();
		try {
			// BigDecimal rejects " ", so this call throws and the empty-string call after it is
			// never reached.
			vd.setCanonicalValue(" ");
			vd.setCanonicalValue("");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Implements decimal datatype.
	 *
	 * @param     lexRep decimal value to be set.
	 */

	public void setCanonicalValue(String lexRep) throws NSException {
		// need to allow leading 0s and -ve number.
		try {
			// BigDecimal accepts a sign and leading zeros: "-007.50" becomes -7.50 with scale 2.
			// On failure, _value keeps its previous content.
			_value = new BigDecimal(lexRep);
		} catch (Exception e) {
			throw new NSException(DatatypeMessageBundle.class,
							 DatatypeMessageBundle.INVALID_VALUE, "");
		}
	}
	public void setFromData(IData value) {
		IDataCursor ic = value.getCursor();
		String temp = (String)IDataUtil.get(ic, CANONICAL_DECIMAL_VALUE);
		// The cursor is released right after the lookup and before parsing.
		ic.destroy();
		// A missing key leaves the current value unchanged, while an unparseable string clears it.
		if (temp != null) {
			try {
				this._value = new BigDecimal(temp);
			} catch (NumberFormatException e) {
  				_value = null;
			}
		}
	}
	public void setValues(Values value) {
		String temp = value.getString(CANONICAL_DECIMAL_VALUE);
		if (temp != null) {
			try {
				this._value = new BigDecimal(temp);
			} catch (NumberFormatException e) {
  				_value = null;
			}
		}
	}
	public String toString() {
		if (_value == null) {
			return null;
		}
		// Plain notation keeps exponents out of the text that the comparison methods and equals
		// parse back.
		return _value.toPlainString();
	}
	public int totalDigits() {
		return DTUtil.getDigitCount(_value);
	}
}
