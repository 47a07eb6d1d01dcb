package com.wm.util.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * ResourceBundle to back the I18n of the com.wm.util exceptions
 */
public class UtilExceptionBundle extends B2BListResourceBundle
{
    /** 9001 - No more elements (FastHashEnumerator) */
    public static final String FASHHASH_NOSUCHELEMENT = String.valueOf(9001);
    /** 9002 - No more elements (StringSetEnumerator) */
    public static final String STRINGSET_NOSUCHELMENT = String.valueOf(9002);
    /** 9003 - Source directory does not exist (Files) */
    public static final String FILE_IO_DIR = String.valueOf(9003);
    /** 9004 - Source is not a directory (Files) */
    public static final String FILE_IO_FILE = String.valueOf(9004);
    /** 9005 - Encoding of a file unknown (EncUtil) */
    public static final String UNKNOWN_ENCODING = String.valueOf(9005);
    /** 9006 - Encoding of a file not supported (EncUtil) */
    public static final String INVALID_ENCODING = String.valueOf(9006);
    /** 9007 - Local name null (QName) */
    public static final String INVALID_LOCALNAME0 = String.valueOf(9007);
    /** 9008 - Local name empty (QName) */
    public static final String INVALID_LOCALNAME1 = String.valueOf(9008);
    /** 9009 - Local name not an NCName (QName) */
    public static final String INVALID_LOCALNAME2 = String.valueOf(9009);
    /** 9010 - Namespace name empty (QName) */
    public static final String EMPTY_NAMESPACE_NAME = String.valueOf(9010);
    /** 9011 - Prefix without namespace (QNameComposer) */
    public static final String PREFIX_WO_NAMESPACE = String.valueOf(9011);
    /** 9012 - Name not an NCName (QNameComposer) */
    public static final String INVALID_NC_NAME = String.valueOf(9012);
    /** 9013 - Unknown join type (msg.JoinCondition) */
    public static final String INVALID_JOIN_TYPE = String.valueOf(9013);

    static final Object[][] contents = new Object[][] {
        {FASHHASH_NOSUCHELEMENT, "no more elements in hash table"},
        {STRINGSET_NOSUCHELMENT, "no more elements in string set"},
        {FILE_IO_DIR,            "source directory does not exist"},
        {FILE_IO_FILE,           "source is not a directory"},
        {UNKNOWN_ENCODING,       "cannot determine the encoding of file {0}"},
        {INVALID_ENCODING,       "unsupported encoding {0} for file {1}"},
        {INVALID_LOCALNAME0,     "local name is null"},
        {INVALID_LOCALNAME1,     "local name is empty"},
        {INVALID_LOCALNAME2,     "local name is not a valid NCName: {0}"},
        {EMPTY_NAMESPACE_NAME,   "namespace name is empty"},
        {PREFIX_WO_NAMESPACE,    "prefix without a namespace declaration: {0}"},
        {INVALID_NC_NAME,        "name is not a valid NCName: {0}"},
        {INVALID_JOIN_TYPE,      "invalid join type"},
    };

    public Object[][] getContents() { return contents; }

    public int getFacility() { return 18; }
}
