package com.wm.lang.schema.datatypev2.cv;

import com.wm.lang.ns.NSException;
import com.wm.lang.schema.W3CKeys;
import com.wm.lang.schema.datatypev2.Datatype2Keys;
import com.wm.lang.xml.ElementNode;
import com.wm.util.QName;

/**
 * Provides base abstract class for storing Datatype values in canonical
 * representation.
 */
public abstract class CanonicalValue implements W3CKeys, Datatype2Keys {
	/**
	 * List of class names for different datatypes, indexed by type.
	 */
	private static String[] _valueClassNames = {
		"com.wm.lang.schema.datatypev2.cv.VString",
		"com.wm.lang.schema.datatypev2.cv.VBoolean",
		"com.wm.lang.schema.datatypev2.cv.VFloat",
		"com.wm.lang.schema.datatypev2.cv.VDouble",
		"com.wm.lang.schema.datatypev2.cv.VDecimal",
		"com.wm.lang.schema.datatypev2.cv.gc.VDuration",
		"com.wm.lang.schema.datatypev2.cv.gc.VDateTime",
		"com.wm.lang.schema.datatypev2.cv.gc.VTime",
		"com.wm.lang.schema.datatypev2.cv.gc.VDate",
		"com.wm.lang.schema.datatypev2.cv.gc.VgYearMonth",
		"com.wm.lang.schema.datatypev2.cv.gc.VgYear",
		"com.wm.lang.schema.datatypev2.cv.gc.VgMonthDay",
		"com.wm.lang.schema.datatypev2.cv.gc.VgDay",
		"com.wm.lang.schema.datatypev2.cv.gc.VgMonth",
		"com.wm.lang.schema.datatypev2.cv.VHexBinary",
		"com.wm.lang.schema.datatypev2.cv.VBase64Binary",
		"com.wm.lang.schema.datatypev2.cv.VAnyUri",
		"com.wm.lang.schema.datatypev2.cv.VQName",
		"com.wm.lang.schema.datatypev2.cv.VNotation"
	};


	/**
	* Factory method that creates <code>CanonicalValue</code> instance with
	* the specified datatype type and string value
	*
	* @param    pType    the datatype type
	* @param    lexRep   canonical string representation
	*/
	public static CanonicalValue createCanonicalValue(int pType,
							 String     lexRep)
	throws NSException {
		CanonicalValue cv = null;
		// pType indexes _valueClassNames directly, so each subclass's getType id must equal its
		// position in the array (VAnyUri 16, VBase64Binary 15, VHexBinary 14). Ids outside the
		// array are rejected before any class lookup.
		if (pType >= 0 && pType < _valueClassNames.length) {
			try {
				// The class is looked up by name on every call. newInstance needs a public
				// no-argument constructor on each listed class.
				Class clazz = Class.forName(_valueClassNames[pType]);
				cv = (CanonicalValue)clazz.newInstance();
				// Parse failures from the subclass pass through as NSException. The reflection
				// failures below are rewrapped, keeping only their toString text.
				cv.setCanonicalValue(lexRep);
				return cv;
			}
			catch (ClassNotFoundException e) {
				throw new NSException(e.toString());
			}
			catch (SecurityException e) {
				throw new NSException(e.toString());
			}
			catch (IllegalAccessException e) {
				throw new NSException(e.toString());
			}
			catch (InstantiationException e) {
				throw new NSException(e.toString());
			}
		}
		else {
			throw new NSException("incorrect Type");
		}
	}

	/**
	* Factory method that creates <code>CanonicalValue</code> instance with
	* the specified datatype type, string value, and ElementNode corresponding
	* to the string value
	*
	* @param    pType    the datatype type
	* @param    lexRep   canonical string representation
	* @param    eNode    ElementNode corresponding to the string value
	*/
	public static CanonicalValue createCanonicalValue(int pType,
							 String     lexRep,
							 ElementNode eNode)
	throws NSException {
		CanonicalValue cv = null;
		// types 17 and 18 (QName and NOTATION) need a context to be resolved
		if (pType != 17 && pType != 18) {
			cv = createCanonicalValue(pType, lexRep);
		} else {
			// A QName or NOTATION value cannot be resolved without a node, so null is returned
			// instead of an exception. Callers must handle a null result.
			if (eNode == null) {
				return null;
			}
			try {
				// No range check is needed here, because only 17 or 18 reach this line and both
				// are valid indexes.
				Class clazz = Class.forName(_valueClassNames[pType]);
				cv = (CanonicalValue)clazz.newInstance();
				cv.setCanonicalValue(lexRep, eNode);
			}
			catch (ClassNotFoundException e) {
				throw new NSException(e.toString());
			}
			catch (SecurityException e) {
				throw new NSException(e.toString());
			}
			catch (IllegalAccessException e) {
				throw new NSException(e.toString());
			}
			catch (InstantiationException e) {
				throw new NSException(e.toString());
			}
		}
		return cv;
	}

	/**
	* Factory method that creates <code>CanonicalValue</code> instance with
	* the specified datatype type, string value, ElementNode corresponding
	* to the string value, and the QName representation of this canonical value
	*
	* @param    pType    the datatype type
	* @param    lexRep   canonical string representation
	* @param    eNode    existing ElementNode
	* @param    qname    QName
	*/
	public static CanonicalValue createCanonicalValue(int pType,
							 String     lexRep,
							 ElementNode   eNode,
							 QName      qname)
	throws NSException {
		CanonicalValue cv = null;
		// types 17 and 18 (QName and NOTATION) need a context to be resolved
		if (pType != 17 && pType != 18) {
			cv = createCanonicalValue(pType, lexRep);
		} else {
			// Either context is enough. Null is returned only when both eNode and qname are
			// missing.
			if (qname == null && eNode == null) {
				return null;
			}
			try {
				Class clazz = Class.forName(_valueClassNames[pType]);
				cv = (CanonicalValue)clazz.newInstance();
				// When both are given, eNode wins and qname is ignored. When only qname is given,
				// lexRep is ignored.
				if (eNode != null) {
					cv.setCanonicalValue(lexRep, eNode);
				} else {
					cv.setCanonicalValue(qname);
				}
			}
			catch (ClassNotFoundException e) {
				throw new NSException(e.toString());
			}
			catch (SecurityException e) {
				throw new NSException(e.toString());
			}
			catch (IllegalAccessException e) {
				throw new NSException(e.toString());
			}
			catch (InstantiationException e) {
				throw new NSException(e.toString());
			}
		}
		return cv;
	}

	/**
	 * Returns the datatype type of this value.
	 */
	public abstract int getType();

	/**
	 * The default comparisons answer false for every argument. Types that do not override them
	 * have no ordering.
	 */
	public boolean greaterThan(CanonicalValue cValue) {
		return false;
	}

	public boolean greaterThanOrEqualTo(CanonicalValue cValue) {
		return false;
	}

	public boolean lessThan(CanonicalValue cValue) {
		return false;
	}

	public boolean lessThanOrEqualTo(CanonicalValue cValue) {
		return false;
	}

	/**
	 * This overloads Object.equals rather than overriding it. Collections and calls through
	 * equals(Object) never reach it.
	 */
	public boolean equals(CanonicalValue cValue) {
		return false;
	}

	/**
	 * Returns the length of the value, or -1 if not applicable.
	 */
	public int size() {
		return -1;
	}

	/**
	 * Returns the total number of decimal digits, or -1 if not applicable.
	 */
	public int totalDigits() {
		return -1;
	}

	/**
	 * Returns the number of the digits in the fraction part (after the decimal
	 * point), or -1 if not applicable.
	 */
	public int fractionDigits() {
		return -1;
	}

	/**
	 * Canonicalize the string representation of a Datatype and set the cValue.
	 *
	 * @param lexRep, lexical representation of a string.
	 */
	public abstract void setCanonicalValue(String lexRep) throws NSException;

	/**
	* Canonicalize the string representation of a Datatype and set the CanonicalValue.
	*
	* @param   lexRep string to be canonicalized
	* @param   pType type
    */
	public void setCanonicalValue(String lexRep, int pType) throws NSException {
	}

	/**
	* Canonicalize the string representation of a Datatype and set the CanonicalValue.
	*
	* @param   lexRep string to be canonicalized
	* @param   eNode ElementNode
    */
	public void setCanonicalValue(String lexRep, ElementNode eNode)
	throws NSException {
	}

	/**
	* set the QName value
	*
	* @param   qname QName
    */
	public void setCanonicalValue(QName qname) throws NSException {
	}

	/**
	* Canonicalize the string representation of a Datatype and set the
	* CanonicalValue.
	*
	* @param   lexRep string to be canonicalized
	* @param   pType type
	* @param   eNode ElementNode
	* @param   qname QName
    */
	public void setCanonicalValue(String lexRep, int pType,
								  ElementNode eNode, QName qname)
	throws NSException {
	}

	/**
	* getElementNode
	*/
	public ElementNode getElementNode() {
		return null;
	}

	/**
	* getQName
	*/
	public QName getQName() {
		return null;
	}

	/**
	 * Convert CanonicalValue to it's original form (string) representation.
	 */
	public abstract String toString();
}
