package com.wm.lang.ns.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Resource bundle for exceptions thrown by the NodeStore type system.
 */
public class NSExceptionBundle extends B2BListResourceBundle
{
    // List of error messages with instructions for string localization.
    // 0 ILLEGAL_ARGUMENT_PATH: Illegal argument: path={0}
    public static final String ILLEGAL_ARGUMENT_PATH = String.valueOf(9001);

    // 1 VERSION_TAG_MISMATCH: Version tag or number mismatch
    public static final String VERSION_TAG_MISMATCH = String.valueOf(9002);

    // 2 NOT_A_SIGNATURE: Illegal argument: not a signature
    public static final String NOT_A_SIGNATURE = String.valueOf(9003);

    // 3 UID_ALREADY_REGISTERED: universalName {0} is already registered
    public static final String UID_ALREADY_REGISTERED = String.valueOf(9004);

    // 4 UNKNOWN_CONTENT_TYPE: Unknown content type: {0}
    public static final String UNKNOWN_CONTENT_TYPE = String.valueOf(9005);

    // 5 UNKNOWN_CONTENT_CLASS: Unknown content type class: {0}
    public static final String UNKNOWN_CONTENT_CLASS = String.valueOf(9006);

    // 6 NODE_EXISTS: Node exists
    public static final String NODE_EXISTS = String.valueOf(9007);

    // 7 NODE_DOES_NOT_EXIST: Node '{0}' does not exist
    public static final String NODE_DOES_NOT_EXIST = String.valueOf(9008);

    // 8 NO_PCKG_SPECIFIED: No package specified.
    public static final String NO_PCKG_SPECIFIED = String.valueOf(9009);

    // 9 NOT_PERM_NODE: Must be permanent for interface node.
    public static final String NOT_PERM_NODE = String.valueOf(9010);

    // 10 INT_NOT_DEFINED: Folder not defined in package.
    public static final String INT_NOT_DEFINED = String.valueOf(9011);

    // 11 INT_NOT_EMPTY: Folder is not empty in package.
    public static final String INT_NOT_EMPTY = String.valueOf(9012);

    // 12 UNKNOWN_FIELD_TYPE: Unrecognized field type:
    public static final String UNKNOWN_FIELD_TYPE = String.valueOf(9013);

    // 13 NOT_SUPPORTED_YET: Not supported yet.
    public static final String NOT_SUPPORTED_YET = String.valueOf(9014);

    // 14 UNKNOWN_SIGNATURE: Unrecognized signature Document Type
    public static final String UNKNOWN_SIGNATURE = String.valueOf(9015);

    // 15 NOT_WELL_FORMED: Search expression {0} is not well-formed.  Enter a
    //                     valid regular expression or element name.
    public static final String NOT_WELL_FORMED = String.valueOf(9016);

    // 16 MSG_NAME_COLLISION: Name collision (s) at {0}
    public static final String MSG_NAME_COLLISION = String.valueOf(9017);

    // 17 ILLEGAL_PATH_NULL: Illegal argument: path=null
    public static final String ILLEGAL_PATH_NULL = String.valueOf(9018);

    // List of message arguments and their substitutions
    static final Object[][] contents = {
    /* 0 */
    { ILLEGAL_ARGUMENT_PATH, "Illegal argument: path={0}" },

    /* 1 */
    { VERSION_TAG_MISMATCH, "Version tag or number mismatch" },

    /* 2 */
    { NOT_A_SIGNATURE, "Illegal argument: not a signature" },

    /* 3 */
    { UID_ALREADY_REGISTERED, "universalName {0} is already registered" },

    /* 4 */
    { UNKNOWN_CONTENT_TYPE, "Unknown content type: {0}" },

    /* 5 */
    { UNKNOWN_CONTENT_CLASS, "Unknown content type class: {0}" },

    /* 6 */
    { NODE_EXISTS, "Node exists" },

    /* 7 */
    { NODE_DOES_NOT_EXIST, "Node '{0}' does not exist" },

    /* 8 */
    { NO_PCKG_SPECIFIED, "No package specified." },

    /* 9 */
    { NOT_PERM_NODE, "Must be permanent for interface node." },

    /* 10 */
    { INT_NOT_DEFINED, "Folder not defined in package." },

    /* 11 */
    { INT_NOT_EMPTY, "Folder is not empty in package." },

    /* 12 */
    { UNKNOWN_FIELD_TYPE, "Unrecognized field type: " },

    /* 13 */
    { NOT_SUPPORTED_YET, "Not supported yet." },

    /* 14 */
    { UNKNOWN_SIGNATURE, "Unrecognized signature Document Type" },

    /* 15 */
    { NOT_WELL_FORMED,
        "Search expression {0} is not well-formed.  Enter a valid regular expression or element name." },

    /* 16 */
    { MSG_NAME_COLLISION, "Name collision (s) at {0}" },

    /* 17 */
    { ILLEGAL_PATH_NULL, "Illegal argument: path=null" },

    };

    /**
     * Constructs an empty bundle. All messages come from the static contents table.
     */
    public NSExceptionBundle()
    {

    }

    /**
     * Both this bundle and UIDExceptionBundle report facility 81. Their keys stay apart only
     * through separate numeric ranges: 9001 to 9018 here and 9101 to 9104 there.
     */
    public int getFacility()
    {
        // Keep this value in step with UIDExceptionBundle, which reports the same facility.
        return 81;
    }

    /**
     * Returns the shared static table itself, not a copy, so callers must not change its rows.
     * Each row pairs a key constant, for example ILLEGAL_ARGUMENT_PATH which is the string "9001",
     * with its message text. Messages containing {0} expect one argument at format time.
     */
    public Object[][] getContents()
    {
        return contents;
    }
}
