package com.wm.lang.schema.datatypev2.cv;

import com.wm.lang.ns.NSException;
import com.wm.lang.schema.datatypev2.resources.DatatypeMessageBundle;

/**
 * Represents boolean datatype.
 */
public class VBoolean extends CanonicalValue {
	String _value = null;

	/**
	 * @return    boolean type id.
	 */
	public int getType() {
		return 1;
	}

	/**
	 * Requires boolean string to be one of (true | false | 0 | 1)
	 */
	public void setCanonicalValue(String lexRep) throws NSException {
		// Case is ignored, so "TRUE" is accepted and stored with its original case, which toString
		// returns unchanged. A null lexRep raises NullPointerException here, not NSException.
		if (lexRep.equalsIgnoreCase("true") || lexRep.equalsIgnoreCase("false")
			|| lexRep.equalsIgnoreCase("0") || lexRep.equalsIgnoreCase("1")){
			_value = lexRep;
		} else {
		    throw new NSException(DatatypeMessageBundle.class,
							 DatatypeMessageBundle.INVALID_VALUE, "");
		}
	}

	/**
	 * Generate string representation of this type.
	 */
	public String toString() {
		return _value;
	}
}
