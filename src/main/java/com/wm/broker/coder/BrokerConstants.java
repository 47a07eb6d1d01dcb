package com.wm.broker.coder;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.soap.coder.SoapConstants;
import com.wm.util.Name;
import com.wm.util.QName;

/**
 * Constants of the broker coder: the schema namespaces whose simple types have coders, and the
 * defaults used when a field tells nothing about its type.
 */
interface BrokerConstants
{
    static final Name SCHEMA_10_NS = Name.create("http://www.w3.org/2001/XMLSchema");
    static final Name SCHEMA_OCTOBER_2000_NS = Name.create("http://www.w3.org/2000/10/XMLSchema");
    static final Name SCHEMA_SEPTEMBER_2000_NS = Name.create("http://www.w3.org/2000/08/XMLSchema");
    static final Name SCHEMA_APRIL_2000_NS = Name.create("http://www.w3.org/1999/XMLSchema");

    /**
     * The namespace of the coder's own type names (as for the SOAP coder's "data", "Vector"...).
     */
    static final Name WEBM_NS = SoapConstants.WEBM_SOAP_NS;

    /**
     * Type of a string field whose content type names no type with a coder.
     */
    static final QName DEFAULT_SIMPLE_CODER_PRIMITIVE_TYPE = QName.create(SCHEMA_10_NS, Name.create("string"));

    /**
     * The class whose coder writes and reads documents (broker structures).
     */
    static final Class DEFAULT_COMPLEX_WRAPPER_TYPE = com.wm.data.ISMemDataImpl.class;

    /**
     * The empty structure written in place of a null or undeclared document.
     */
    static final IData STRUCTURE_DEFAULT_VALUE = IDataFactory.create();
}
