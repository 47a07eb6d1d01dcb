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
 * Class FWhiteSpace represents the whiteSpace facet.
 */
public class FWhiteSpace extends Facet {

	/**
	 * The whiteSpace setting is stored as a decimal, and serialising needs it to be set. This
	 * class does not override validate, so the base Facet version applies.
	 */
	VDecimal _cValue = null;
	boolean _isFixed = false;

	/**
	 * Key under which the nested decimal is written out and read back.
	 */
	public static final String FACET_WS_CVALUE = "FacetWSCValue";

	public IData getAsData() {
		Object[][] o =
			{
				{ FACET_WS_CVALUE, _cValue.getAsData()},
				{ "facetFixed", _isFixed ? "true" : "false" } };
		return IDataFactory.create(o);
	}

	public CanonicalValue getValue() {
		return _cValue;
	}

	public Values getValues() {
		Object[][] o =
			{
				{ FACET_WS_CVALUE, _cValue.getValues()},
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
			// pType is ignored and the value is always parsed as type 4. A parse failure is passed
			// on to the caller and the previous value is kept.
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
		// A missing facetFixed key resets the flag to false.
		if (ic.first("facetFixed")) {
			_isFixed = IDataUtil.getBoolean(ic);
		} else {
			_isFixed = false;
		}
		IData temp = (IData) IDataUtil.get(ic, FACET_WS_CVALUE);
		if (temp != null) {
			VDecimal vd = new VDecimal();
			vd.setFromData(temp);
			_cValue = vd;
		}
		// The cursor is destroyed only after the nested entry has been fetched and rebuilt.
		ic.destroy();
	}

	public void setValues(Values value) {
		_isFixed = value.getBoolean("facetFixed");
		Values temp = (Values) value.get(FACET_WS_CVALUE);
		if (temp != null) {
			VDecimal vd = new VDecimal();
			vd.setValues(temp);
			_cValue = vd;
		}
	}

}
