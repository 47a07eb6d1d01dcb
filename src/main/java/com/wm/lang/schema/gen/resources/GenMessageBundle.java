/*
 * Holds the error messages for schema generation as a list resource bundle. Five keys, each the
 * decimal string of a code from 9501 to 9505, are paired with message templates in contents, and
 * getContents hands that table to the B2BListResourceBundle base.
 */
package com.wm.lang.schema.gen.resources;

import com.wm.util.B2BListResourceBundle;

/**
  * The error messages returned by the generation of the schema.
  */
public class GenMessageBundle extends B2BListResourceBundle {
    public static final String MESSAGE_EMPTY_DTD = String.valueOf(9501);
    public static final String MESSAGE_MISSING_NSDECLARATION = String.valueOf(9502);
    public static final String MESSAGE_INCORRECT_CONTENTSPEC = String.valueOf(9503);
    public static final String MESSAGE_MISSING_DEFINITION = String.valueOf(9504);
    /**
     * The template puts argument {0} after Name collision.
     */
    public static final String MESSAGE_NAME_COLLISION = String.valueOf(9505);

    /**
     * Table mapping the above keys to (localizable) Msgs.
     */
    static final Object[][] contents = {
        {MESSAGE_EMPTY_DTD,                	"DTD is empty"},
        {MESSAGE_MISSING_NSDECLARATION,    	"NS Declaration is missing for prefix \"{0}\""},
        {MESSAGE_INCORRECT_CONTENTSPEC,    	"Error while parsing \"{0}\""},
        {MESSAGE_MISSING_DEFINITION,    	"Declaration not found"},
        {MESSAGE_NAME_COLLISION,    		"Name collision {0}"},
    };
    public Object[][] getContents() {
        return contents;
    }

    /**
     * Returns facility 82, the same number the validation message bundle returns.
     */
    public int getFacility() {
        return 82;
    }
}
