/*
 * Holds the qualified names of the schema ur-types and answers whether an object equals one of
 * them.
 */
package com.wm.soap.coder;

import com.wm.util.Name;
import com.wm.util.QName;

import java.util.Vector;

class URTypes {
  URTypes() {
     Name anyType = Name.create("anyType");
     Name anySimpleType = Name.create("anySimpleType");
     Name urType = Name.create("urType");
     Name urSimpleType = Name.create("urSimpleType");

     _urTypes.addElement(QName.create(SoapConstants.SCHEMA_10_NS, anyType));
     _urTypes.addElement(QName.create(SoapConstants.SCHEMA_10_NS, anySimpleType));
     _urTypes.addElement(QName.create(SoapConstants.SCHEMA_OCTOBER_2000_NS, anyType));
     _urTypes.addElement(QName.create(SoapConstants.SCHEMA_OCTOBER_2000_NS, anySimpleType));
     _urTypes.addElement(QName.create(SoapConstants.SCHEMA_APRIL_2000_NS, urType));
     _urTypes.addElement(QName.create(SoapConstants.SCHEMA_APRIL_2000_NS, urSimpleType));
  }

  /**
   * Field initializers run before the constructor body, so this Vector already exists when the
   * constructor adds its six names.
   */
  Vector _urTypes = new Vector(6);

  /**
   * Vector.contains matches by equals, so the argument must equal a QName built for one of these
   * names.
   */
  boolean contains(Object type) {
    return(_urTypes.contains(type));
  }

}
