package com.wm.util.pluggable;

import com.wm.util.LocalizedException;

/**
 * IndexException is a locale-sensitive exception that indicates that an index
 * value past the range of usable values was used.
 * 
 */
public class WmIndexException extends LocalizedException {
	/**
	 * Construct a non-standard IndexException.
	 * 
	 * @param bundleClass
	 *            the Class indicating which resource bundle is being employed.
	 * @param bundleKey
	 *            the key into the bundle resources map.
	 * @param reason
	 *            a message indicating advanced information about the exception.
	 */
	public WmIndexException(Class bundleClass, String bundleKey,
			String reason) {
		// Message is looked up under bundleKey in the bundle named by bundleClass.
		super(bundleClass, bundleKey, reason);
	}

	/**
	 * Same as the three-argument form, with one string passed on to fill the localized message.
	 */
	public WmIndexException(Class bundleClass, String bundleKey,
			String reason, String objects) {
		super(bundleClass, bundleKey, reason, objects);
	}

	/**
	 * @param objects
	 *            an array of optional objects used to fill in fields in a
	 *            localized message.
	 */
	public WmIndexException(Class bundleClass, String bundleKey,
			String reason, Object[] objects) {
		super(bundleClass, bundleKey, reason, objects);
	}

	/**
	 * Construct a non-localized IndexException.
	 * 
	 * @param reason
	 *            a message indicating advanced information about the exception.
	 */
	public WmIndexException(String reason) {
		// Built from the reason text alone, with no bundle class or key.
		super(reason);
	}
}
