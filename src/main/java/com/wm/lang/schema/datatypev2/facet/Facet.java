package com.wm.lang.schema.datatypev2.facet;

import com.wm.data.IData;
import com.wm.data.IDataPortable;
import com.wm.lang.ns.NSException;
import com.wm.lang.schema.W3CKeys;
import com.wm.lang.schema.datatypev2.Datatype2Keys;
import com.wm.lang.schema.datatypev2.cv.CanonicalValue;
import com.wm.lang.xml.ElementNode;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

/**
 * A Facet governs the state of values of a simple type.  For
 * example, if the Facet minLength was declared on the String
 * datatype, Strings with less than that many number of
 * characters is invalid.
 */
public abstract class Facet implements W3CKeys, IDataPortable, ValuesCodable, Datatype2Keys {

	/**
	 * This array runs parallel to _facetClassNames: the name at index i selects the class at the
	 * same index. Both arrays must keep the same order and length. For example, "minInclusive" is
	 * at index 5 and maps to FMinInclusive.
	 */
	private static String[] _facetNames =
		{
			"length",
			"minLength",
			"maxLength",
			"pattern",
			"enumeration",
			"minInclusive",
			"minExclusive",
			"maxInclusive",
			"maxExclusive",
			"totalDigits",
			"fractionDigits",
			"whiteSpace" };
	/**
	 * Classes are loaded by name and built with newInstance, so each one needs a public
	 * no-argument constructor.
	 */
	private static String[] _facetClassNames =
		{
			"com.wm.lang.schema.datatypev2.facet.FLength",
			"com.wm.lang.schema.datatypev2.facet.FMinLength",
			"com.wm.lang.schema.datatypev2.facet.FMaxLength",
			"com.wm.lang.schema.datatypev2.facet.FPattern",
			"com.wm.lang.schema.datatypev2.facet.FEnumeration",
			"com.wm.lang.schema.datatypev2.facet.FMinInclusive",
			"com.wm.lang.schema.datatypev2.facet.FMinExclusive",
			"com.wm.lang.schema.datatypev2.facet.FMaxInclusive",
			"com.wm.lang.schema.datatypev2.facet.FMaxExclusive",
			"com.wm.lang.schema.datatypev2.facet.FTotalDigits",
			"com.wm.lang.schema.datatypev2.facet.FFractionDigits",
			"com.wm.lang.schema.datatypev2.facet.FWhiteSpace" };

	/**
	 * Creates a subclass of a Facet, based on the facet name
	 * passed in.  Returns null if facetType is null.
	 * 
	 * @param facetType the facet name of the subclass
	 *          to be instantiated.
	 * @return the instantiated subclass
	 * @throws NSException if the facetType is not one of the
	 *          allowable types, which is listed in 
	 * <code>_facetNames</code>, or the class cannot be instantiated
	 */
	public static Facet create(String facetType) throws NSException {
		Facet facet = null;
		if (facetType == null) {
			return null;
		} else {
			int size = _facetNames.length;
			int index;
			// This is a linear, case-sensitive match. When nothing matches, the loop leaves index
			// equal to size.
			for (index = 0; index < size; index++) {
				if (facetType.equals(_facetNames[index])) {
					break;
				}
			}
			// The index check must come before the array lookup; an unknown name would otherwise
			// index past the end of _facetClassNames.
			if (index == size) {
				throw new NSException("Unknown facet name " + facetType);
			}
			// Every reflection failure is rewrapped as NSException keeping only its text, so
			// callers handle a single exception type.
			try {
				Class clazz = Class.forName(_facetClassNames[index]);
				facet = (Facet) clazz.newInstance();
			} catch (ClassNotFoundException cnfe) {
				throw new NSException(cnfe.toString());
			} catch (SecurityException se) {
				throw new NSException(se.toString());
			} catch (IllegalAccessException iae) {
				throw new NSException(iae.toString());
			} catch (InstantiationException ie) {
				throw new NSException(ie.toString());
			}
		}

		return facet;
	}

	/**
	 * By default there is no serialised form. Subclasses that persist state override this together
	 * with setFromData.
	 */
	public IData getAsData() {
		return null;
	}

	/**
	 * Optional to implement.  Returns the CanonicalValue
	 * representing the facet.  For instance, for a
	 * minInclusive facet like minInclusive=5, this would
	 * return the CanonicalValue of 5.
	 * 
	 * @return the CanonicalValue representation of the facet
	 */
	public CanonicalValue getValue() {
		return null;
	}

	/**
	 * Same default as getAsData; it pairs with setValues.
	 */
	public Values getValues() {
		return null;
	}

	/**
	 * Checks if the facet is fixed.
	 * 
	 * @return <code>true</code> if the facet is fixed, <code>false</code> otherwise
	 */
	public abstract boolean isFixed();

	/**
	 * Sets the facet value.  Takes the string representation
	 * of the facet, and an integer representing the primitive
	 * type of the base type.  The primitive type is one of
	 * the XSD data type constants in {@link W3CKeys}.
	 * 
	 * @param facetRep the string representation of the facet
	 * @param pType the primitive type of the base type.  One of
	 *          the WXSD constants in {@link W3CKeys}.
	 * @throws NSException if there was an error during the
	 *          call.
	 */
	public abstract void setFacetValue(String facetRep, int pType) throws NSException;

	/**
	 * Sets the facet value.  Basically the same as 
	 * <code>setFacetValue(String, int)</code>, excepts it
	 * takes an extra parameter, a ElementNode, which is used
	 * to make the namespace qualifications of the facet.
	 * This is needed when parsing minInclusive facets
	 * for QNames, whose values are prefixed names
	 * (like xsd:date).  Does nothing by default.
	 * 
	 * @param facetRep the string representation of the
	 *          facet
	 * @param pType the primitive type of the base type.  One of
	 *          the WXSD constants in {@link W3CKeys}.
	 * @param enode the ElementNode which is used in the
	 *          qualification of the namespace for QNames
	 * @throws NSException if there was an error during the
	 *          call.
	 */
	public void setFacetValue(String facetRep, int pType, ElementNode enode) throws NSException {

	}

	/**
	 * Sets whether the facet is fixed or not.
	 * 
	 * @param fix if <code>true</code>, the facet is fixed, if
	 *          <code>false</code>, it is not fixed
	 */
	public abstract void setFixed(boolean fix);

	/**
	 * Optional method; sets the Facet using an IData.  Should
	 * be the logical opposite of <code>getAsData()</code>.
	 */
	public void setFromData(IData value) {
	}

	/**
	 * Optional method; sets the Facet using Values.  Should
	 * be the logical opposite of <code>getValues()</code>.
	 */
	public void setValues(Values value) {
	}

	/**
	 * Validates if the given lexical representation
	 * satisfies this Facet's constraint. It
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
		// By default every value is rejected, so a subclass that does not override validate fails
		// all checks.
		return false;
	}

}
