/*
 * Defines the localized message table for errors and warnings raised when document types are
 * turned into XML Schema or WSDL messages. Each public constant is a lookup key, and the contents
 * table pairs each key with an English template whose {0} and {1} slots take record, field or type
 * names. The base bundle reads the table through getContents.
 */
package com.wm.xsd.mapper.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Callers pass one of the key constants below to the bundle to fetch a template, then fill in its
 * placeholders.
 */
public class MapperExceptionBundle  extends B2BListResourceBundle
{

	/**
	 * Keys are the decimal text of a number, so this one looks up as "9001"; a new message needs a
	 * new number and a matching row in contents.
	 */
	static public final String RPC_RECORD_NO_OPEN 			= String.valueOf(9001);
	static public final String INVALID_CONTENT_MODEL 		= String.valueOf(9002);
	
	static public final String CANNOT_GET_RECORD 			= String.valueOf(9003);
	static public final String CANNOT_CONVERT_TABLE_TO_XSD 	= String.valueOf(9004);
	static public final String PREFIX_WO_NAMESPACE 			= String.valueOf(9005);
	
	static public final String INVALID_NC_NAME 				= String.valueOf(9006);
	static public final String DUP_STAR_BODY 				= String.valueOf(9007);

	static public final String DUP_ATTR 					= String.valueOf(9008);
	static public final String TWO_DIM_ATTR 				= String.valueOf(9009);
	
	/**
	 * The one placeholder here takes a simple type name rather than a record or field name.
	 */
	static public final String TARGET_TYPE_NOT_FOUND 		= String.valueOf(9011);
	static public final String MUST_BE_COMPLEXCONTENT 		= String.valueOf(9012);
	
	/**
	 * The only template with two placeholders: {0} is the field name and {1} is its encoding type
	 * name.
	 */
	static public final String ENCODING_TYPE_NAME_MISS_NS 	= String.valueOf(9013);
	
	/**
	 * Has no placeholders, so callers need pass no arguments.
	 */
	static public final String WARNING_RECURSIVE_DOC		= String.valueOf(9014);
	
	
	/**
	 * Each row is a key and its template; the key must be one of the constants above for lookups
	 * to find it.
	 */
	static final Object[][] contents = 
	{
	    // LOCALIZE THIS
	    // PLEASE *DO NOT* %d TO NUMBERED MESSAGES IN WMWDSL, OR ANY MESSAGE
	    // THAT WILL BE USED IN COLLABORATION ERROR ELEMENTS, PLEASE
	    // *SUBSTITUTE* WITH {string} INSTEAD!

	    //{0} - rec name
	    { RPC_RECORD_NO_OPEN, "Document to XSD warning: For interoperability reasons, the <any> type is not used in SOAP RPC WSDL. Document {0} will be defined as closed in the XSD" }, 	    
	    //{0} - rec name
	    { INVALID_CONTENT_MODEL, "Document to XSD error: Document {0} cannot be represented in XML Schema. This document contains a *body field constrained by a " +
			"simple type and fields that would be represented as elements in the XSD. XSD could describe this document if the simple type constraint was removed or " +
			"the non-attribute fields were deleted" },
	    //{0} - rec name
	    { CANNOT_GET_RECORD, "Document to XSD error: Referenced document type {0} does not exist" },
	    //{0} - field name
	    { CANNOT_CONVERT_TABLE_TO_XSD, "Document to XSD error: Field {0} is a String table. String tables cannot be represented in XML Schema" },
	    //{0} - field name
	    { PREFIX_WO_NAMESPACE, "Document to XSD error: Field {0} cannot be represented in XML Schema. The field name contains a prefix but an XML Namespace property is not assigned to the field" },
	    //{0} - field name
	    { INVALID_NC_NAME, "Document to XSD error: Field {0} cannot be represented in XML Schema. The field name does not conform to the XML NCName definition" },
	    //{0} - rec name
	    { DUP_STAR_BODY, "Document to XSD error: Document {0} cannot be represented in XML Schema. The document contains multiple *body fields" },
	    //{0} - rec name
	    { DUP_ATTR, "Document to XSD error: Document {0} cannot be represented in XML Schema. The document contains multiple attributes of the same name at the same level" },
	    //{0} - field name
	    { TWO_DIM_ATTR, "Document to XSD error: Field {0} cannot be represented in XML Schema. Attributes cannot have dimension greater than 0" },
	    //{0} - simple type name
	    { TARGET_TYPE_NOT_FOUND, "Document to XSD error: Simple type {0} does not exist" },
	    { MUST_BE_COMPLEXCONTENT, "XSD Mapper error; cannot be represented using Message component in a WSDL document. Input or output signature top level fields do not map to a Message component in WSDL" },
	    //{0} - field name,{1} - encoding type name
	    { ENCODING_TYPE_NAME_MISS_NS, "XSD Mapper error; field {0} has an encoding type name {1} and its XML Namespace Name is absent. For interoperability reasons, namespace name must be present" },

	    { WARNING_RECURSIVE_DOC, "Document to XSD Warning: Recursive document type detected. Resulting XML Schema will be valid but may not be supported by some XML Schema processors." },
	    

	};


	/**
	 * Returns the shared static array itself, so changes made through the result reach every user
	 * of this class.
	 */
	public Object[][] getContents()
	{
	    return contents;
	}

    /**
     * Returns the fixed facility code 124 that this bundle reports to its base class.
     */
    public int getFacility() { return 124; }
    
}
