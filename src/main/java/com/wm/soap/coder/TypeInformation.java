/*
 * Pairs an XML Schema type name with a coder primitive type name; the constructor and create store
 * both as given, and the two getters return them unchanged.
 */
package com.wm.soap.coder;

import com.wm.util.QName;

/**
 * Class holding type information for IS types and XML Schema types.
 */
class TypeInformation {

  QName _schemaType;
  QName _coderPrimitiveType;

  TypeInformation(QName schemaType, QName coderPrimitiveType) {
    _schemaType = schemaType;
    _coderPrimitiveType = coderPrimitiveType;
  }

  static final TypeInformation create(QName schemaType,
                                      QName coderPrimitiveType) {
    return new TypeInformation(schemaType, coderPrimitiveType);
  }

  QName getCoderPrimitiveType() {
    return _coderPrimitiveType;
  }

  QName getSchemaType() {
    return _schemaType;
  }
}
