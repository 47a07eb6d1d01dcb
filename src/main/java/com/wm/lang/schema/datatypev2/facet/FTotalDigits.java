package com.wm.lang.schema.datatypev2.facet;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSException;
import com.wm.lang.schema.datatypev2.cv.CanonicalValue;
import com.wm.lang.schema.datatypev2.cv.VDecimal;
import com.wm.util.Values;

/**
 * Class FTotalDigits represents the totalDigits facet.
 */
public class FTotalDigits extends Facet {

	/**
	 * Maximum digit count, held as a decimal. getAsData and getValues dereference it, so a value
	 * must be set before serialising.
	 */
	VDecimal _cValue = null;
	boolean _isFixed = false;

	public static final String FACET_TOTAL_DIGITS_CVALUE = "FacetTDCValue";

	public IData getAsData() {
		Object[][] o =
			{
				{ FACET_TOTAL_DIGITS_CVALUE, _cValue.getAsData()},
				{ "facetFixed", _isFixed ? "true" : "false" } };
		return IDataFactory.create(o);
	}

	public CanonicalValue getValue() {
		return _cValue;
	}

	public Values getValues() {
		Object[][] o =
			{
				{ FACET_TOTAL_DIGITS_CVALUE, _cValue.getValues()},
				{ "facetFixed", _isFixed ? "true" : "false" } };
		return new Values(o);
	}

	/**
	 * Checks if the facet is fixed.
	 * 
	 * @return <code>true</code> if the facet is fixed, <code>false</code> otherwise
	 */
	public boolean isFixed() {
		return _isFixed;
	}

	/**
	 * Sets the facet value.  Takes the string representation
	 * of the facet; the value is always parsed as a decimal
	 * (type 4), so the primitive type is not used.
	 * 
	 * @param facetRep the string representation of the facet
	 * @param pType not used
	 */
	public void setFacetValue(String facetRep, int pType) {
		try {
			// The bound is always parsed as type 4 whatever pType is. If parsing throws, the
			// error is passed on to the caller and the previous value is kept.
			_cValue = (VDecimal) CanonicalValue.createCanonicalValue(4, facetRep);
		} catch (NSException nse) {
			throw new IllegalArgumentException(nse.getMessage(), nse);
		}
	}

	public void setFixed(boolean fix) {
		_isFixed = fix;
	}

	public void setFromData(IData value) {
		IDataCursor ic = value.getCursor();
		if (ic.first("facetFixed")) {
			_isFixed = IDataUtil.getBoolean(ic);
		} else {
			_isFixed = false;
		}
		IData temp = (IData) IDataUtil.get(ic, FACET_TOTAL_DIGITS_CVALUE);
		// The cursor is released before rebuilding, since only the fetched nested entry is needed
		// from here on.
		ic.destroy();
		// If the key is missing, the current value is kept even though the fixed flag has already
		// been reset.
		if (temp != null) {
			VDecimal vd = new VDecimal();
			vd.setFromData(temp);
			_cValue = vd;
		}
	}

	public void setValues(Values value) {
		_isFixed = value.getBoolean("facetFixed");
		Values temp = (Values) value.get(FACET_TOTAL_DIGITS_CVALUE);
		if (temp != null) {
			VDecimal vd = new VDecimal();
			vd.setValues(temp);
			_cValue = vd;
		}
	}

	/**
	 * Validates if the given lexical representation
	 * satisfies the totalDigits facet's constraint. It
	 * takes the lexical representation, which helps if the
	 * derivation is purely by lexical representations which is
	 * closer to the XSD Schema spec, and the CanonicalValue
	 * object, which is closer to what we've actually
	 * parsed.
	 * 
	 * @param lexicalRep the actual value input
	 *          by the user, in String form
	 * @param cValue the CanonicalValue that
	 *          represents the lexical representation.  The
	 *          base type actually did the parsing.
	 * @return <code>true</code> if the validation succeeded, <code>false</code>
	 *         otherwise
	 */
	public boolean validate(String lexicalRep, CanonicalValue cValue) {
		boolean valid = false;
		// Without a parsed bound, the check fails outright.
		if (_cValue == null) {
			return false;
		}
		// Inclusive upper bound: with totalDigits=5, a value with 5 digits passes and one with 6
		// fails.
		if (cValue.totalDigits() <= _cValue.getIntValue()) {
			valid = true;
		}
		return valid;
	}

}
