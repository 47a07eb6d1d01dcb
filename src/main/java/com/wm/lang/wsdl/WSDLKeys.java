package com.wm.lang.wsdl;

import com.wm.util.Name;
import com.wm.util.QName;

/**
 * Namespaces, prefixes and names shared by the WSDL model, packager, compiler and generators.
 * Names and QNames are interned, so they can be compared with ==.
 */
public interface WSDLKeys
{
	/** XML Schema namespaces: 1999 (LC), October 2000 (CR) and 2001 (REC). */
	public static final Name SCHEMA_LC_NS = Name.create("http://www.w3.org/1999/XMLSchema");
	public static final Name SCHEMA_CR_NS = Name.create("http://www.w3.org/2000/10/XMLSchema");
	public static final Name SCHEMA_REC_NS = Name.create("http://www.w3.org/2001/XMLSchema");

	/** WSDL 1.1 and its SOAP, HTTP and MIME bindings. */
	public static final Name WSDL_NSURI = Name.create("http://schemas.xmlsoap.org/wsdl/");
	public static final Name WSDL_PREFIX = Name.create("wsdl");
	public static final Name SOAP_NSURI = Name.create("http://schemas.xmlsoap.org/wsdl/soap/");
	public static final Name SOAP_PREFIX = Name.create("soap");
	public static final Name HTTP_NSURI = Name.create("http://schemas.xmlsoap.org/wsdl/http/");
	public static final Name HTTP_PREFIX = Name.create("http");
	public static final Name MIME_NSURI = Name.create("http://schemas.xmlsoap.org/wsdl/mime/");
	public static final Name MIME_PREFIX = Name.create("mime");

	/** Extension elements of a binding that name its protocol (see Binding.getProtocol). */
	public static final QName SOAP_BINDING_1_1 = QName.create(SOAP_NSURI, Name.create("binding"));
	public static final QName HTTP_BINDING = QName.create(HTTP_NSURI, Name.create("binding"));
	public static final QName MIME_BINDING = QName.create(MIME_NSURI, Name.create("binding"));

	/** Stands for "no namespace" where a String is needed (an empty namespace or prefix). */
	public static final String NULLNS = "";

	/** The simple ur-type, the base of every simple type. */
	public static final QName UR_SIMPLE_TYPE = QName.create(SCHEMA_REC_NS, Name.create("anySimpleType"));
}
