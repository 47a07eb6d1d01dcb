package com.wm.net.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Contains the translatable text for  for RedirectException Exceptions
 *
 */
public class RedirectExceptionBundle extends B2BListResourceBundle
{
    /**
     * The only code here. 9201 starts the 92xx block between the HTTP format 91xx and net 93xx
     * codes.
     */
    public static final String HTTP_REDIRECT = String.valueOf(9201);
    
    /*
     * Define the translatable contents.  The actual code values are used
     * for the keys.  The first string is always the NLS code, second
     * string is replacement text.
     */
    static final Object[][] contents = {
      {HTTP_REDIRECT, "Received redirection"},
    };

    /**
     * Returns the translatable contents.
     *
     * @return  the contents.
     */
    protected Object[][] getContents() {
        return contents;
    }

	public int getFacility() {
		return 64;
	}
}
