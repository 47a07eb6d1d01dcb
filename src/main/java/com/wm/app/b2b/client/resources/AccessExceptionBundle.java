package com.wm.app.b2b.client.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * This class maps auth errors to their string values in files.
 */
public class AccessExceptionBundle extends B2BListResourceBundle 
{
    /**
     * Not authorized to use the server
     */
    public static final String NOT_AUTH_USE_SERVER    = String.valueOf(9301);

    /**
     * The string values the Access Error messages.
     */
    final static Object[][] contents = {
        // Access exception
        {NOT_AUTH_USE_SERVER, "Not Authorized to use Server"}
    };

    /**
     * Returns the same static array on every call. Each row pairs a code string from above with
     * the message text shown for it.
     */
    public Object[][] getContents()
    {
    	return contents;
    }

    public int getFacility()
    {
        return 84;
    }
}
