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
 * Class FMinLength represents the minLength facet.
 */
public class FMinLength extends Facet {

	/**
	 * Minimum length, held as a decimal. getAsData and getValues dereference it, so a value must
	 * be set before serialising.
	 */
	VDecimal _cValue = null;
	boolean _isFixed = false;

	public static final String FACET_MIN_LENGTH_CVALUE = "FMinLenCValue";

	public IData getAsData() {
		Object[][] o =
			{
				{ FACET_MIN_LENGTH_CVALUE, _cValue.getAsData()},
				{ "facetFixed", _isFixed ? "true" : "false" } };
		return IDataFactory.create(o);
	}

	public CanonicalValue getValue() {
		return _cValue;
	}

	public Values getValues() {
		Object[][] o =
			{
				{ FACET_MIN_LENGTH_CVALUE, _cValue.getValues()},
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
			// The primitive type is ignored and the bound is always parsed as type 4. A parse
			// failure is passed on to the caller and the previous value is kept.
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
		// The nested entry was written by VDecimal.getAsData, so VDecimal.setFromData rebuilds it.
		// If the key is absent, the current value stays.
		IData temp = (IData) IDataUtil.get(ic, FACET_MIN_LENGTH_CVALUE);
		if (temp != null) {
			VDecimal vd = new VDecimal();
			vd.setFromData(temp);
			_cValue = vd;
		}
		ic.destroy();
	}

	public void setValues(Values value) {
		_isFixed = value.getBoolean("facetFixed");
		Values temp = (Values) value.get(FACET_MIN_LENGTH_CVALUE);
		if (temp != null) {
			VDecimal vd = new VDecimal();
			vd.setValues(temp);
			_cValue = vd;
		}
	}

	/**
	 * Validates if the given lexical representation
	 * satisfies the minLength facet's constraint. It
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
		int length = -1;
		// With no candidate value there is nothing to measure, so the check fails.
		if (cValue == null)
			return false;
		// The size comes from the candidate's canonical value. A size of -1 is treated as "no
		// length" and fails the check.
		length = cValue.size();
		// Inclusive lower bound: with minLength=3, a size of 3 passes and a size of 2 fails.
		if (_cValue != null && length != -1 && _cValue.getIntValue() <= length) {
			valid = true;
		}
		return valid;

	}

}
