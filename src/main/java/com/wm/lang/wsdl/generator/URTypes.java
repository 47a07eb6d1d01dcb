package com.wm.lang.wsdl.generator;

import com.wm.lang.wsdl.WSDLKeys;
import com.wm.util.Name;
import com.wm.util.QName;

import java.util.Vector;

/**
 * Helper used to determine whether a type is one of the
 * Ur-types.
 */
class URTypes {

	/**
	 * These are anyType and anySimpleType in the REC and CR schema namespaces, and urType and
	 * urSimpleType in the LC namespace.
	 */
	Vector _urTypes = new Vector(6);
	URTypes() {
		Name anyType = Name.create("anyType");
		Name anySimpleType = Name.create("anySimpleType");
		Name urType = Name.create("urType");
		Name urSimpleType = Name.create("urSimpleType");
		_urTypes.addElement(QName.create(WSDLKeys.SCHEMA_REC_NS, anyType)); // Record
		_urTypes.addElement(QName.create(WSDLKeys.SCHEMA_REC_NS, anySimpleType)); // Record
		_urTypes.addElement(QName.create(WSDLKeys.SCHEMA_CR_NS, anyType)); // CR
		_urTypes.addElement(QName.create(WSDLKeys.SCHEMA_CR_NS, anySimpleType)); // CR
		_urTypes.addElement(QName.create(WSDLKeys.SCHEMA_LC_NS, urType)); // LC
		_urTypes.addElement(QName.create(WSDLKeys.SCHEMA_LC_NS, urSimpleType)); // LC		
	} //end constructor

	boolean contains(Object type) {
		// Matching uses equals, so only a QName equal to one of these six matches.
		return _urTypes.contains(type);
	} //end method
} //end class
