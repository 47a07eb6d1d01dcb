/*
 * Supplies the message templates for numbered e-mail and SMTP errors. Each code constant is both a
 * key in the contents table and what callers pass when raising an error. The base bundle looks the
 * key up and fills the positional placeholders such as {0} and {1} from the caller's arguments.
 * getFacility tags every message in this bundle with one fixed facility number.
 */
package com.wm.net.email.resources;

import com.wm.util.B2BListResourceBundle;

public class EmailExceptionBundle extends B2BListResourceBundle{
	/**
	 * Keys are the decimal strings of the codes, so a constant and its table row match by string
	 * equality.
	 */
	public static final String SMTP_INVALID_HEADER = String.valueOf(9101);
	public static final String SMTP_INVALID_TO_FIELD = String.valueOf(9102);
	public static final String SMTP_INVALID_CC_FIELD = String.valueOf(9103);
	public static final String SMTP_INVALID_BCC_FIELD = String.valueOf(9104);
	public static final String SMTP_INVALID_FILES = String.valueOf(9105);
	public static final String SMTP_NO_FILE_CONTENT = String.valueOf(9106);
	public static final String SMTP_INVALID_MIMESTREAM = String.valueOf(9107);
	public static final String SMTP_INVALID_CHARSET = String.valueOf(9108);
	public static final String SMTP_INVALID_REPLY = String.valueOf(9109);

	static final Object[][] contents = new Object[][] {
		{SMTP_INVALID_HEADER, "Invalid header {0}"},
		{SMTP_INVALID_TO_FIELD, "Invalid TO field: {0}"},
		{SMTP_INVALID_CC_FIELD, "Invalid CC field: {0}"},
		{SMTP_INVALID_BCC_FIELD, "Invalid BCC field: {0}"},
		{SMTP_INVALID_FILES, "files must be of type Values[]"},
		{SMTP_NO_FILE_CONTENT, "No filename nor content included in the attachment!"},
		{SMTP_INVALID_MIMESTREAM, "mimeStream must be an InputStream"},
		{SMTP_INVALID_CHARSET, "charset {0} is not valid"},
		{SMTP_INVALID_REPLY, "Expected {0} got {1}"}
	};
	/**
	 * Hands back the shared static array itself, not a copy.
	 */
	protected Object[][] getContents() {
		return contents;
	}
	public int getFacility() {
		return 68;
	}
}
