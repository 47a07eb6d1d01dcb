package com.wm.util.template.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * <p>
 * This class implements Listed resource bundle with static contents for the
 * message IDs of the Template exceptions.
 * 
 * The string IDs in the resource bundle implement the following format:
 * <p>
 * the resource bundle IDs are implemented by using String representations of
 * the numeric Message IDs set up for the Template messages.
 * <p>
 * 
 */
public class TemplateExceptionBundle extends B2BListResourceBundle {

	/**
	 * Bundle keys are the decimal string forms of the numeric message IDs, so this key is "9001".
	 */
	public static final String REPORTER_1 = String
			.valueOf(9001);

	public static final String REPORTER_2 = String
			.valueOf(9002);

	/**
	 * Each {0} is filled with the first message argument when the text is formatted.
	 */
	static final Object[][] contents = {
			{ REPORTER_1, "Unknown service: {0}" },
			{ REPORTER_2, "Reporter died from IOException: {0}" } };

	public Object[][] getContents() {
		return contents;
	}

	public int getFacility() {
		return 72;
	}
}
