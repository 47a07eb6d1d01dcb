/*
 * Maps numeric MIME error codes, stored as their decimal strings, to English message templates
 * that exception code looks up by key. Each public constant is the key for one row of contents.
 * getContents hands that table to the B2BListResourceBundle superclass, and getFacility reports
 * facility 64, the same value every bundle here returns.
 */
package com.wm.net.mime.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Contains the translatable text for  MimeException and all subclasses.
 *
 */
public class MimeExceptionBundle extends B2BListResourceBundle
{
    /**
     * Codes run from 9401 to 9414 with no gaps, so CONTENT_DOES_NOT_MATCH is the key "9401". A new
     * code must not reuse a value already in this range.
     */
    public static final String CONTENT_DOES_NOT_MATCH    = String.valueOf(9401);
    public static final String INVALID_INPUT_STREAM      = String.valueOf(9402);
    public static final String COULD_NOT_PARSE_STREAM    = String.valueOf(9403);
    public static final String UNKNOWN_CONTENT           = String.valueOf(9404);
    public static final String BAD_STREAM                = String.valueOf(9405);
    public static final String INVALID_CONTENT_TYPE      = String.valueOf(9406);
    public static final String NULL_DATA_KEY             = String.valueOf(9407);
    public static final String CONTENT_TYPE_NULL_MISSING = String.valueOf(9408);
    public static final String INVALID_BODY_PART         = String.valueOf(9409);
    public static final String INVALID_OBJECT            = String.valueOf(9410);
    public static final String INPUT_DATA_BAD            = String.valueOf(9411);
    public static final String COULD_NOT_GET_CONTENT     = String.valueOf(9412);

    /**
     * 9413 and 9414 continue the same sequence, and their rows sit after the blank line in
     * contents. Templates containing {0} expect one argument from the thrower.
     */
    public static final String NULL_MIME_OBJECT = String.valueOf(9413);
    public static final String NO_DATA_BUFFER = String.valueOf(9414);
    
    /*
     * Define the translatable contents.  The actual code values are used
     * for the keys.  The first string is always the NLS code, second
     * string is replacement text.
     */
    static final Object[][] contents = {
      {CONTENT_DOES_NOT_MATCH, "Content does not match the content type: {0}"},
      {INVALID_INPUT_STREAM, "Invalid input stream"},
      {COULD_NOT_PARSE_STREAM, "Could not parse input stream"},
      {UNKNOWN_CONTENT, "unknown content {0}"},
      {BAD_STREAM, "Bad stream"},
      {INVALID_CONTENT_TYPE, "Invalid Content-Type header"},
      {NULL_DATA_KEY, "Data key is null"},
      {CONTENT_TYPE_NULL_MISSING, "Content Type is invalid or missing"},
      {INVALID_BODY_PART, "Invalid body part"},
      {INVALID_OBJECT, "Invalid Object: {0}"},
      {INPUT_DATA_BAD, "InputData not in recognizable format"},
      {COULD_NOT_GET_CONTENT, "Could not retrieve content from input"},

      {NULL_MIME_OBJECT, "Null mime object received"},
      {NO_DATA_BUFFER, "No data in buffer!"},
    };

    /**
     * Returns the translatable contents.
     *
     * @return  the contents.
     */
    protected Object[][] getContents() {
        // Returns the same static array on every call, so all instances share one table.
        return contents;
    }

	/**
	 * Fixed at 64, matching the other bundles.
	 */
	public int getFacility() {
		return 64;
	}
}
