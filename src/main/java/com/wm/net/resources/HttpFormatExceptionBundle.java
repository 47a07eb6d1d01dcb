package com.wm.net.resources;

import com.wm.util.B2BListResourceBundle;

public class HttpFormatExceptionBundle extends B2BListResourceBundle
{
    /**
     * Codes 9101 to 9104 sit between the FTP 90xx and redirect 92xx blocks.
     */
    public static final String HTTP_BAD_REQUEST = String.valueOf(9101);
    public static final String HTTP_NOT_IMPLEMENTED = String.valueOf(9102);
    public static final String HTTP_BAD_GATEWAY = String.valueOf(9103);
    /**
     * Differs from NetExceptionBundle.MALFORMED_URL (9320) despite the same name, so qualify it by
     * class.
     */
    public static final String MALFORMED_URL = String.valueOf(9104);

    /*
     * Define the translatable contents.  The actual code values are used
     * for the keys.  The first string is always the NLS code, second
     * string is replacement text.
     */
    static final Object[][] contents = {
      {HTTP_BAD_REQUEST, "Bad Request"},
      {HTTP_NOT_IMPLEMENTED, "Not Implemented"},
      {HTTP_BAD_GATEWAY, "Bad Gateway"},
      {MALFORMED_URL, "Malformed URL: {0}"},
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
