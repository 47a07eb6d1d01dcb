package com.wm.lang.schema.datatypev2.facet;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSException;
import com.wm.lang.schema.datatypev2.cv.CanonicalValue;
import com.wm.lang.xml.ElementNode;
import com.wm.util.Values;

/**
 * Class FMinInclusive represents the minInclusive facet.
 */
public class FMinInclusive extends Facet {

	/**
	 * Parsed facet bound. It stays null until a setter parses a value successfully, and while it
	 * is null every validate call fails.
	 */
	CanonicalValue _cValue = null;
	boolean _isFixed = false;

	public static final String FACET_MIN_I_CVALUE = "FacetMinICValue";

	/**
	 * Written as three string-valued keys, which setFromData reads back. With no value set,
	 * primitiveType and lexRep are both null entries.
	 */
	public IData getAsData() {
		// -1 marks "no value" and becomes a null entry, never the string "-1".
		int pType = -1;
		String lexRep = null;
		if (_cValue != null) {
			pType = _cValue.getType();
			lexRep = _cValue.toString();
		}
		Object[][] o =
			{
				{ "facetFixed", _isFixed ? "true" : "false" },
				{ "primitiveType", (pType != -1 ? Integer.toString(pType) : null)},
				{ "lexRep", lexRep } };
		return IDataFactory.create(o);
	}

	public CanonicalValue getValue() {
		return _cValue;
	}

	public Values getValues() {
		int pType = -1;
		String lexRep = null;
		if (_cValue != null) {
			pType = _cValue.getType();
			lexRep = _cValue.toString();
		}
		Object[][] o =
			{
				{ "facetFixed", _isFixed ? "true" : "false" },
				{ "primitiveType", (pType != -1 ? Integer.toString(pType) : null)},
				{ "lexRep", lexRep } };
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
	 * of the facet, and an integer representing the primitive
	 * type of the base type.  The primitive type is one of
	 * the XSD data type constants in {@link W3CKeys}.
	 * 
	 * @param facetRep the string representation of the facet
	 * @param pType the primitive type of the base type.  One of
	 *          the WXSD_ constants
	 */
	public void setFacetValue(String facetRep, int pType) {
		// If parsing throws NSException it is passed on to the caller, and the previous value
		// (possibly null) is kept.
		try {
			_cValue = CanonicalValue.createCanonicalValue(pType, facetRep);
		} catch (NSException nse) {
			throw new IllegalArgumentException(nse.getMessage(), nse);
		}
	}

	/**
	 * Sets the facet value.  Basically the same as 
	 * <code>setFacetValue(String, int)</code>, excepts it
	 * takes an extra parameter, a ElementNode, which is used
	 * to make the namespace qualifications of the facet.
	 * This is needed when parsing minInclusive facets
	 * for QNames, whose values are prefixed names
	 * (like xsd:date).
	 * 
	 * @param facetRep the string representation of the
	 *          facet
	 * @param pType the primitive type of the base type.  One of
	 *          the XSD data type constants in {@link W3CKeys}.
	 * @param eNode the ElementNode used to qualify the namespace
	 *          for types 17 and 18
	 */
	public void setFacetValue(String facetRep, int pType, ElementNode eNode) {
		// Only primitive types 17 and 18 use the element node. Every other type ignores it and
		// takes the two-argument path.
		if (pType == 17
			|| pType == 18) {
			try {
				_cValue = CanonicalValue.createCanonicalValue(pType, facetRep, eNode);
			} catch (NSException nse) {
				throw new IllegalArgumentException(nse.getMessage(), nse);
			}
		} else {
			setFacetValue(facetRep, pType);
		}

	}

	public void setFixed(boolean fix) {
		_isFixed = fix;
	}

	public void setFromData(IData value) {
		IDataCursor ic = value.getCursor();
		// A missing facetFixed key resets the flag to false instead of keeping the old setting.
		if (ic.first("facetFixed")) {
			_isFixed = IDataUtil.getBoolean(ic);
		} else {
			_isFixed = false;
		}
		int pType = IDataUtil.getInt(ic, "primitiveType", -1);
		String lexRep = (String) IDataUtil.get(ic, "lexRep");
		// The cursor is released once both keys are read; nothing below uses it.
		ic.destroy();
		// Both the type and the lexical form are needed to rebuild the value. If either is
		// missing, the current value is left unchanged.
		if (pType != -1 && lexRep != null) {
			try {
				_cValue = CanonicalValue.createCanonicalValue(pType, lexRep);
			} catch (NSException nse) {
			}
		}
	}

	public void setValues(Values value) {
		_isFixed = value.getBoolean("facetFixed");
		int pType = value.getInt("primitiveType");
		String lexRep = value.getString("lexRep");
		if (pType != -1 && lexRep != null) {
			try {
				_cValue = CanonicalValue.createCanonicalValue(pType, lexRep);
			} catch (NSException nse) {
			}
		}
	}

	/**
	 * Validates if the given lexical representation
	 * satisfies the minInclusive facet's constraint. It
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
		// The stored bound must be less than or equal to the candidate, so with minInclusive=5 a
		// value of 5 passes and 4 fails.
		if (_cValue != null && _cValue.lessThanOrEqualTo(cValue)) {
			valid = true;
		}
		return valid;
	}

}
