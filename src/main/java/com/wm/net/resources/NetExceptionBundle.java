/*
 * Maps network and HTTP error codes 9306 to 9324, stored as decimal strings, to English message
 * templates for lookup by key. Each constant keys one row of contents. getContents gives that
 * table to the B2BListResourceBundle superclass, and getFacility reports facility 64. The https
 * Handler throws with ILLEGAL_USE_WEBM_HTTPS from this bundle.
 */
package com.wm.net.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Contains the translatable text for  for Net Exceptions
 *
 */
public class NetExceptionBundle extends B2BListResourceBundle
{
    public static final String CONNECTION_CLOSED = String.valueOf(9306);
    public static final String INVALID_HTTP_RESP = String.valueOf(9307);
    public static final String INVALID_HTTP_RESP_STATUS = String.valueOf(9308);
    public static final String EXPECTED_HEADER_NAME = String.valueOf(9309);
    /**
     * EXPECTING, GOT and CONTEXT are fragments with built-in spaces, such as " got ", meant to be
     * joined into one sentence. EXPECTING_ERROR holds that sentence as a single template with five
     * arguments, {0} to {4}.
     */
    public static final String EXPECTING = String.valueOf(9310);
    public static final String GOT = String.valueOf(9311);
    public static final String CONTEXT = String.valueOf(9312);
    public static final String CANNOT_WRITE = String.valueOf(9313);
    public static final String AUTH_REQUIRED = String.valueOf(9314);
    /**
     * PROXY_AUTH_REQUIRED and NO_SSL_LIBS have no placeholder and end in ": ", so any detail must
     * come from outside this text.
     */
    public static final String PROXY_AUTH_REQUIRED = String.valueOf(9315);
    public static final String MAX_REDIRECTS = String.valueOf(9316);
    public static final String SSL_NOT_AVAILABLE = String.valueOf(9317);
    public static final String NO_SSL_LIBS = String.valueOf(9318);
    public static final String EMAIL_NO_RECPT = String.valueOf(9319);
    /**
     * Key "9320", not the "9104" of HttpFormatExceptionBundle.MALFORMED_URL, though both have the
     * same text. Importing both classes needs qualified names.
     */
    public static final String MALFORMED_URL = String.valueOf(9320);
    /**
     * Differs from EXPECTED_HEADER_NAME (9309) only in the lower-case first letter of its text.
     */
    public static final String EXPECTED_HDR_NAME = String.valueOf(9321);
    public static final String EXPECTING_ERROR = String.valueOf(9322);
    public static final String ILLEGAL_USE_WEBM_HTTPS = String.valueOf(9323);
    public static final String SERVER_ERROR = String.valueOf(9324);
    
    /*
     * Define the translatable contents.  The actual code values are used
     * for the keys.  The first string is always the NLS code, second
     * string is replacement text.
     */
    static final Object[][] contents = {
      {CONNECTION_CLOSED, "Connection was closed during read"},
      {INVALID_HTTP_RESP, "Invalid HTTP Response type: {0}"},
      {INVALID_HTTP_RESP_STATUS, "Invalid HTTP Response status"},
      {EXPECTED_HEADER_NAME, "Expected a header name."},
      {EXPECTING, "Expecting "},
      {GOT, " got "},
      {CONTEXT, "context: "},
      {CANNOT_WRITE, "Cannot write to output after opening input."},
      {AUTH_REQUIRED, "Authorization Required: {0}"},
      {PROXY_AUTH_REQUIRED, "Proxy Authorization Required: "},
      {MAX_REDIRECTS, "Maximum redirects reached: {0}"},
      {SSL_NOT_AVAILABLE, "SSL support not available"},
      {NO_SSL_LIBS, "SSL libraries not installed: "},
      {EMAIL_NO_RECPT, "No recipients to reply to"},
      {MALFORMED_URL, "Malformed URL: {0}"},
      {EXPECTED_HDR_NAME, "expected a header name."},
      {EXPECTING_ERROR, "expecting {0} ({1}) got {2} ({3})\ncontext: {4}\n"},
      {ILLEGAL_USE_WEBM_HTTPS, "Illegal call to webMethods https protocol handler"},
      {SERVER_ERROR, "Server Error: {0}"},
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
