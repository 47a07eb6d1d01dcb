package com.wm.util.tar.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * ResourceBundle to back the I18n of the Tar Exception handler
 *
 */
public class TarExceptionBundle extends B2BListResourceBundle
{

    /** 9401 - Target directory does not exist (Tar class)*/
    public static final String TARGET_1  = String.valueOf(9401);
    /** 9402 - Target is not a directory (Tar class)*/
    public static final String TARGET_2  = String.valueOf(9402);
    /** 9403 - Extraction target is not a directory  (Tar class)*/
    public static final String TARGET_3  = String.valueOf(9403);
    /** 9404 - Field length exceeded  */
    public static final String TARENTRY  = String.valueOf(9404);
    /** 9405 - Number of bytes differs from the expected count  */
    public static final String OUTPUT_1   = String.valueOf(9405);
    /** 9406 - No entry specification set but output attempted  */
    public static final String OUTPUT_2   = String.valueOf(9406);
    /** 9407 - Data length is greater than entry specification  */
    public static final String OUTPUT_3  = String.valueOf(9407);

    //keep these sorted ;-)
    static final Object[][] contents = new Object[][] {
        {TARGET_1,  "target directory does not exist"},
        {TARGET_2,  "target is not a directory"},
        {TARGET_3,  "extraction target is not a directory"},
        {TARENTRY , "field length exceeded: {0} > {1} ({2}"},
        {OUTPUT_1,  "expected {0} bytes but got {1}"},
        {OUTPUT_2,  "No Tar Entry specified"},
        {OUTPUT_3,  "data length is greater than entry specification: {0}"},
    };

    /**
     * Keys are the decimal strings of the message numbers, so lookups must use these String
     * constants, not ints. Placeholders such as {0} are positional, so callers must pass their
     * arguments in that order, e.g. actual length, limit, field.
     */
    public Object[][] getContents() { return contents; }

    /**
     * Returns the same fixed facility value on every call, whatever message key is used.
     */
    public int getFacility() { return 18; }
}
