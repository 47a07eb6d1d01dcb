/*
 * Supplies the message texts for expression-evaluation errors as a list bundle. Each public
 * constant is a decimal-string key, and the contents table pairs each key with its text.
 * getContents then hands that table to the B2BListResourceBundle base.
 */
package com.wm.lang.flow.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Exception Bundle for ExpressionEvaluatorExceptionBundle
 *
 */

public class ExpressionEvaluatorExceptionBundle extends B2BListResourceBundle
{
    /**
     * Keys are built from integers with String.valueOf, so NO_CLOSING_DELIMITER is the string
     * "9100"; every key here is distinct.
     */
    public static final String NO_CLOSING_DELIMITER  = String.valueOf(9100);
    public static final String UNEXPECTED_END        = String.valueOf(9102);
    public static final String TOO_MANY_PARTS        = String.valueOf(9103);
    public static final String NOT_EXPRESSION        = String.valueOf(9104);
    public static final String UNMATCHED_PARENS      = String.valueOf(9105);
    public static final String EXPECTED_EXPR         = String.valueOf(9106);
    /**
     * TRUE and FALSE map to the plain words true and false rather than to error texts.
     */
    public static final String TRUE                  = String.valueOf(9107);
    public static final String FALSE                 = String.valueOf(9108);

    // -- These are the contents of the bundle ---------------------------------
    static final Object[][] contents =
    {
        { NO_CLOSING_DELIMITER,
            "No closing delimiter found." },

        { UNEXPECTED_END,
            "Unexpected end of expression." },

        { TOO_MANY_PARTS,
            "Too many parts to the expression." },

        { NOT_EXPRESSION,
            "Not an expression." },

        { UNMATCHED_PARENS,
            "Unmatched parentheses." },

        { EXPECTED_EXPR,
            "Expected an expression. " },

        { TRUE,
            "true" },

        { FALSE,
            "false" },
    };

    /**
     * Returns the shared static table itself rather than a copy, so callers must not write into
     * it.
     */
    public Object [][] getContents() {
        return contents;
    }

    public int getFacility()
    {
        return 49;
    }
}
