package com.wm.lang.ns.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Resource bundle for exceptions about universal names.
 */
public class UIDExceptionBundle extends B2BListResourceBundle
{
    // List of error messages with instructions for string localization.
    // 0 MISSING_PARAMETER: Missing required parameter: {0}
    public static final String MISSING_PARAMETER = String.valueOf(9101);

    // 1 INVALID_NSNAME: NSName must be 2 strings seperated by
    //                   a colon.
    public static final String INVALID_NSNAME = String.valueOf(9102);

    // 2 INVALID_QNAME: QName must be 2 strings seperated by
    //                  a colon.
    public static final String INVALID_QNAME = String.valueOf(9103);

    // 3 QNAME_NOT_FOUND: QName {0} not found in the registry
    public static final String QNAME_NOT_FOUND = String.valueOf(9104);

    // List of message arguments and their substitutions
    static final Object[][] contents = {
    /* 0 */
    { MISSING_PARAMETER, "Missing required parameter: {0}" },

    /* 1 */
    { INVALID_NSNAME, "NSName must be 2 strings seperated by a colon." },

    /* 2 */
    { INVALID_QNAME, "QName must be 2 strings seperated by a colon." },

    /* 3 */
    { QNAME_NOT_FOUND, "QName {0} not found in the registry" },

    };

    /**
     * Constructs an empty bundle. All messages come from the static contents table.
     */
    public UIDExceptionBundle()
    {

    }

    /**
     * These messages are reported under the "CORE" product component.
     */
    public String getProdComponent()
    {
        return "CORE";
    }

    /**
     * Uses the same facility, 81, as NSExceptionBundle. Keys 9101 to 9104 must not overlap that
     * bundle's 9001 to 9018.
     */
    public int getFacility()
    {
        return 81;
    }

    public Object[][] getContents()
    {
        return contents;
    }
}
