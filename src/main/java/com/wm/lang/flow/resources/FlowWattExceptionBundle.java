/*
 * Holds the texts for errors raised when a token is not of the type asked for. The texts are keyed
 * by the strings "9201" to "9203" and handed to the base bundle through getContents.
 */
package com.wm.lang.flow.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Exception Bundle for FlowWattExceptionBundle
 *
 */

public class FlowWattExceptionBundle extends B2BListResourceBundle
{
    public static final String NOT_INTEGER          = String.valueOf(9201);
    public static final String NOT_FLOAT            = String.valueOf(9202);
    public static final String NOT_STRING           = String.valueOf(9203);

    // -- These are the contents of the bundle ---------------------------------
    static final Object[][] contents =
    {
        { NOT_INTEGER,
            "Token does not represent an integer" },

        { NOT_FLOAT,
            "Token does not represent a float" },

        { NOT_STRING,
            "Token does not represent a string" }
    };

    public Object [][] getContents() {
        return contents;
    }

    /**
     * Reports facility 49, the same value returned by the other two bundles in this package.
     */
    public int getFacility()
    {
        return 49;
    }
}
