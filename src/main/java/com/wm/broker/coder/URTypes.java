/*
 * Holds a fixed set of ur-type names so callers can test whether a type is one of them: anyType
 * and anySimpleType in two schema namespaces, and urType and urSimpleType in the April 2000 one.
 */
package com.wm.broker.coder;

import com.wm.util.Name;
import com.wm.util.QName;

import java.util.Vector;

class URTypes {

    URTypes() {
        Name nameAnyType = Name.create("anyType");
        Name nameAnySimpleType = Name.create("anySimpleType");
        Name nameUrType = Name.create("urType");
        Name nameUrSimpleType = Name.create("urSimpleType");
        _urTypes.addElement(QName.create(BrokerConstants.SCHEMA_10_NS,nameAnyType));
        _urTypes.addElement(QName.create(BrokerConstants.SCHEMA_10_NS,nameAnySimpleType));
        _urTypes.addElement(QName.create(BrokerConstants.SCHEMA_OCTOBER_2000_NS,nameAnyType));
        _urTypes.addElement(QName.create(BrokerConstants.SCHEMA_OCTOBER_2000_NS,nameAnySimpleType));
        _urTypes.addElement(QName.create(BrokerConstants.SCHEMA_APRIL_2000_NS,nameUrType));
        _urTypes.addElement(QName.create(BrokerConstants.SCHEMA_APRIL_2000_NS,nameUrSimpleType));
    }

    Vector _urTypes= new Vector(6);


    /**
     * Matching relies on the elements' equals, so only an equal QName gives true; null gives
     * false.
     */
    boolean contains(Object type) {
        return _urTypes.contains(type);
    }

}
