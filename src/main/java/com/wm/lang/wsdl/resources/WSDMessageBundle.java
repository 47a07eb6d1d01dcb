/*
 * Maps numeric message codes to English message text for web service description handling. It
 * exposes the code-text pairs through getContents and a fixed facility number through getFacility.
 */
package com.wm.lang.wsdl.resources;

import com.wm.util.B2BListResourceBundle;

public class WSDMessageBundle extends B2BListResourceBundle {
	/**
	 * Each key is a decimal string built with String.valueOf, so 9101 becomes "9101", and lookups
	 * must use that string form.
	 */
	public static final String ELEMENT_AND_TYPE_CANNOT_COEXIST = String.valueOf(9101);
	public static final String NOT_A_VALID_WSD = String.valueOf(9102);
	public static final String UNABLE_TO_PARSE = String.valueOf(9103);
	public static final String NOT_SUPPORT_REDEFINE = String.valueOf(9104);
	public static final String NODE_IS_NULL = String.valueOf(9105);
    public static final String CANNOT_CONVERT_TABLE_TO_XSD 	= String.valueOf(9106);
    public static final String PORT_NULL_EXTENTED_ELEMENT = String.valueOf(9107);
    public static final String BASE_TYPE_IS_NULL = String.valueOf(9108);
    public static final String FILE_NOT_FOUND = String.valueOf(9109);
	/**
	 * Each row pairs one key constant with its text, so a new code needs both a constant and a row
	 * here.
	 */
	static final Object[][] contents = 
	{{ELEMENT_AND_TYPE_CANNOT_COEXIST,"Cannot specify both 'element' and 'type'."},
	{NOT_A_VALID_WSD,"{0}: not a valid web service description document"},
	{UNABLE_TO_PARSE,"{0}: invalid file, unable to parse root element"},
	{NOT_SUPPORT_REDEFINE,"Detected use of 'redefine' - webMethods Integration Server does not support it."},
    {NODE_IS_NULL,"Cannot find the specified Document Type or input/output parameter."},
    {CANNOT_CONVERT_TABLE_TO_XSD,"Field {0} is multi-dimensional which cannot be converted to xsd without using SOAP_ARRAY"},
    {PORT_NULL_EXTENTED_ELEMENT,"Port {0} is missing required extended element. "},
    {BASE_TYPE_IS_NULL,"SimpleType {0} does not have base type. "},
	{FILE_NOT_FOUND,"The system cannot find {0}"}
	
	};

	/**
	 * Returns the shared static array itself rather than a copy, so a caller that changes it
	 * changes the table for every instance.
	 */
	public Object[][] getContents(){
		return contents;
	}


	/**
	 * Returns the constant 92 on every call.
	 */
	public int getFacility() {
		return 92;
	}
}
