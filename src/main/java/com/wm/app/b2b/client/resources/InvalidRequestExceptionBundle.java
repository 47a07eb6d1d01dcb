package com.wm.app.b2b.client.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * This class maps invalid request errors to their string values in files.
 */
public class InvalidRequestExceptionBundle extends B2BListResourceBundle 
{
    /**
     * The method is not supported
     */
    public static final String METHOD_NOT_SUPPORTED	= String.valueOf(9201);

    /**
     * Invalid server setting
     */
    public static final String INVALID_SEVER_SETTING	= String.valueOf(9202);

    /**
     * Already connected
     */
    public static final String ALREADY_CONNECTED   	= String.valueOf(9203);

    /**
     * The string values the Invalid Request Error messages.
     */
    final static Object[][] contents = {
        // Invalid request exception
        {METHOD_NOT_SUPPORTED, "Method Not Supported"},
        {INVALID_SEVER_SETTING, "Invalid server setting"},
        {ALREADY_CONNECTED, "Already connected"}
    };

    /**
     * Each row pairs a key constant with its text. A key declared above has no message until a
     * matching row is added here.
     */
    public Object[][] getContents()
    {
    	return contents;
    }

    public int getFacility()
    {
        // This is the same facility number that DeliveryExceptionBundle returns.
        return 37;
    }
}
