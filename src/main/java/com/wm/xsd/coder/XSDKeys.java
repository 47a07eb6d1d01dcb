package com.wm.xsd.coder;

import com.wm.util.Name;
import com.wm.util.QName;

/**
 * Names of XML Schema used by the component coders. QNames are interned, so they may be
 * compared with ==.
 */
public interface XSDKeys {

    public static final Name XML_SCHEMA_NAMESPACE = Name.create("http://www.w3.org/2001/XMLSchema");

    public static final QName TYPE_QNAME = QName.create(XML_SCHEMA_NAMESPACE, Name.create("QName"));

    public static final QName TYPE_NOTATION = QName.create(XML_SCHEMA_NAMESPACE, Name.create("NOTATION"));
}
