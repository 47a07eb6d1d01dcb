package com.wm.app.b2b.client.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * This class maps delivery errors to their string values in files.
 */
public class DeliveryExceptionBundle extends B2BListResourceBundle 
{
    /**
     * Guaranteed delivery is disabled.
     */
    static public final String GD_DISABLED = String.valueOf(9101);


    /**
     * The string values the Delivery Error messages.
     */
    final static Object[][] contents = {
        // Delivery exceptions
        {GD_DISABLED,         "Guaranteed Delivery Disabled - Please correct error and reinitialize"}
    };

    public Object[][] getContents()
    {
    	return contents;
    }

    public int getFacility()
    {
        // This is the same facility number as InvalidRequestExceptionBundle, and key 9101 also
        // appears in other bundles, so a code alone does not identify its bundle.
        return 37;
    }
}
