/*
 * Supplies the coder message table to B2BListResourceBundle: getContents hands over the code/text
 * pairs and getFacility the number that groups these messages.
 */
package com.wm.util.coder.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Message texts for the value coders. Each key is the decimal string of a code, and {0}, {1}
 * are filled with the caller's arguments.
 */
public class CoderExceptionBundle extends B2BListResourceBundle {

    /**
     * The codes run from 9001 to 9011 in order; each constant holds the decimal string, for
     * example "9001", so it matches its row in contents.
     */
    public static final String IDATABINCODER_DECODE_IO = String.valueOf(9001);
    public static final String IDATAXMLCODER_DATATYPE = String.valueOf(9002);
    public static final String IDATAXMLCODER_DECODING = String.valueOf(9003);
    public static final String IDATAXMLCODER_DECODING_1 = String.valueOf(9004);
    public static final String IDATAXMLCODER_DECODING_2 = String.valueOf(9005);
    public static final String IDATAXMLCODER_ENCODING = String.valueOf(9006);
    public static final String IDATAXMLCODER_RECORDDECODE = String.valueOf(9007);
    public static final String RPCBINCODER_UNSUPPORT = String.valueOf(9008);
    public static final String XMLCODERWRAPPER_FILE = String.valueOf(9009);
    public static final String XMLCODER_ROOTFULL = String.valueOf(9010);
    public static final String XMLCODER_ROOTTAG = String.valueOf(9011);

    /**
     * Each row pairs a code constant with its default text; a new message needs both a new
     * constant and a row here.
     */
    static final Object[][] contents = {
	{ IDATABINCODER_DECODE_IO, "IDataBinCoder cannot decode data of version {0}" },
	{ IDATAXMLCODER_DATATYPE, "Root element IDataXMLCoder not found" },
	{ IDATAXMLCODER_DECODING, "Cannot decode value of type {0}: {1}" },
	{ IDATAXMLCODER_DECODING_1, "Decoding failed: {0}" },
	{ IDATAXMLCODER_DECODING_2, "Invalid or unsupported data type: {0}" },
	{ IDATAXMLCODER_ENCODING, "Cannot encode object of class {0}" },
	{ IDATAXMLCODER_RECORDDECODE, "Class {0} has no create method" },
	{ RPCBINCODER_UNSUPPORT, "Unsupported RPC coder version {0}" },
	{ XMLCODERWRAPPER_FILE, "Root element is neither Values nor IDataXMLCoder" },
	{ XMLCODER_ROOTFULL, "Document has no root element" },
	{ XMLCODER_ROOTTAG, "Root element {0} not found; found {1}: {2}" },
    };

    /**
     * The array is returned itself, not a copy, so any change a caller makes to it alters the
     * bundle's texts.
     */
    public Object[][] getContents() {
	return contents;
    }

    public int getFacility() {
	return 76;	// coders
    }
}
