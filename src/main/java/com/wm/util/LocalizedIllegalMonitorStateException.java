package com.wm.util;

import java.util.Locale;

/**
 * Extends RuntimeException, not IllegalMonitorStateException, so a catch block for
 * IllegalMonitorStateException does not catch it. The text comes from a LocalizedExceptionInfo
 * evaluated on each read, or from the superclass when info is null.
 */
public class LocalizedIllegalMonitorStateException extends RuntimeException implements SpecifiedLocale
{	/**
	 * The information that makes up this exception.
	 * @see LocalizedExceptionInfo
	 */
	LocalizedExceptionInfo	info;

	/**
	 * Leaves info null; the messages are then the superclass ones, null here.
	 */
	public LocalizedIllegalMonitorStateException()
	{
	}
	
	/**
	 * Uses the name of bundleClass as the resource bundle base name.
	 * @param bundleClass			the Class whose name is the base name of the
	 * 								resource bundle and whose loader loads it
	 * @param bundleKey				the message number for the exception
	 * @param anUndefBundleKey		not used
	 */
	public LocalizedIllegalMonitorStateException(Class bundleClass, String bundleKey, String anUndefBundleKey)
	{	super();
		
		// create the exception info
		info =	new LocalizedExceptionInfo(bundleClass, bundleKey, anUndefBundleKey);
	}

	/**
	 * Uses the name of bundleClass as the resource bundle base name.
	 * @param bundleClass			the Class whose name is the base name of the
	 * 								resource bundle and whose loader loads it
	 * @param bundleKey				the message number for the exception
	 * @param anUndefBundleKey		not used
	 * @param anOffendingString	a String which may be the offending value which
	 * caused the exception to be thrown; null is replaced by an empty string.
	 */
	public LocalizedIllegalMonitorStateException(Class bundleClass, String bundleKey, String anUndefBundleKey, String anOffendingString)
	{
		// Unlike the base-name constructors, no argument is checked, so a null bundleClass fails
		// only when a message is formatted, with IllegalStateException.
		super();
		
		// create the exception info
		info =	new LocalizedExceptionInfo(bundleClass, bundleKey, anUndefBundleKey, anOffendingString);
	}
	
	/**
	 * Uses the name of bundleClass as the resource bundle base name.
	 * @param bundleClass			the Class whose name is the base name of the
	 *								resource bundle and whose loader loads it
	 * @param bundleKey				the message number for the exception
	 * @param anUndefBundleKey		not used
	 * @param someOffendingValues	an array of values which may include the
	 * offending value(s) which caused the exception to be thrown.
	 */
	public LocalizedIllegalMonitorStateException(Class bundleClass, String bundleKey, String anUndefBundleKey, Object[] someOffendingValues)
	{
		super();
		
		// create the exception info
		info =	new LocalizedExceptionInfo(bundleClass, bundleKey, anUndefBundleKey, someOffendingValues);
	}
	
	/**
	 * Passes in the error string as the error message (with no
	 * translation info).
	 * @param aMessage the error message
	 */
	public LocalizedIllegalMonitorStateException(String aMessage)
	{
		// No info is created, so every message method returns aMessage unchanged, whatever the
		// locale.
		super(aMessage);
	}

	/**
	 * Pass in the locale specific information required for error translation.
	 * @param baseBundleName	the base name of this bundle
	 * @param bundleKey			the message number for the exception
	 * @param theBundleClassLoader	the class loader used to load the bundle;
	 * 								if null, the loader of LocalizedExceptionInfo is used
	 */
	public LocalizedIllegalMonitorStateException(String baseBundleName, String bundleKey, ClassLoader theBundleClassLoader)
	{	super();
		
		// create the exception info
		info =	new LocalizedExceptionInfo(baseBundleName, bundleKey, theBundleClassLoader);
	}	
	/**
	 * Pass in the locale specific information required for error translation.
	 * @param baseBundleName	the base name of this bundle
	 * @param bundleKey			the message number for the exception
	 * @param aNullableSubstitution	a String which may be the offending value which
	 * caused the exception to be thrown; null is replaced by an empty string.
	 * @param theBundleClassLoader	the class loader used to load the bundle;
	 * 								if null, the loader of LocalizedExceptionInfo is used
	 */
	public LocalizedIllegalMonitorStateException(String baseBundleName, String bundleKey, String aNullableSubstitution, ClassLoader theBundleClassLoader)
	{
		super();
		
		// create the exception info
		info =	new LocalizedExceptionInfo(baseBundleName, bundleKey, aNullableSubstitution, theBundleClassLoader);
	}	
	/**
	 * Pass in the locale specific information required for error translation.
	 * @param baseBundleName	the base name of this bundle
	 * @param bundleKey			the message number for the exception
	 * @param someSubstitutions an array of values which may include the
	 * offending value(s) which caused the exception to be thrown.
	 * @param theBundleClassLoader	the class loader used to load the bundle;
	 * 								if null, the loader of LocalizedExceptionInfo is used
	 */
	public LocalizedIllegalMonitorStateException(String baseBundleName, String bundleKey, Object[] someSubstitutions,
									ClassLoader theBundleClassLoader)
	{
		super();
	
		// create the exception info
		info =	new LocalizedExceptionInfo(baseBundleName, bundleKey, someSubstitutions, theBundleClassLoader);
	}
	
	/**
	 * If this exception was initialized with the info object,
	 * re-evaluate the message using the default locale. If this class was
	 * instantiated via the superclass(es), return superclass.getLocalizedMessage.
	 * @return the re-evaluated locale specific message.
	 * If this exception is not localizable, the base class's message is returned.
	 * @see LocalizedExceptionInfo
	 * @see Object#getLocalizedMessage
	 */
	public String getLocalizedMessage()
	{
		// If we weren't instantiated with the localization objects,
		// fall back to the superclass message.
		if (info == null)
			return super.getLocalizedMessage();
			
		// Uses the default locale at call time. Throwable.toString() goes through here, and a
		// missing bundle throws MissingResourceException from this call.
		return info.format();
	}
	
	/**
	 * If this exception was initialized with the info object,
	 * re-evaluate the message using the specified locale. If this class was
	 * instantiated via the superclass(es), return superclass.getLocalizedMessage.
	 * @param aLocale	the Locale to use during the evaluation of the message.
	 * @return the re-evaluated locale specific message.
	 * If this exception is not localizable, the base class's message is returned.
	 * @see LocalizedExceptionInfo
	 * @see Object#getLocalizedMessage
	 */
	public String getLocalizedMessage(Locale aLocale)
	{
		// If we weren't instantiated with the localization objects,
		// fall back to the superclass message.
		if (info == null)
			return super.getLocalizedMessage();
		
		// aLocale is used only when info is set, and then must be non-null, because
		// ResourceBundle.getBundle rejects a null locale.
		return info.format(aLocale);
	}

	/**
	 * Returns the message formatted with SpecifiedLocale.NULL_LOCALE, or the
	 * superclass message if this exception is not localizable.
	 * @return the message of this exception.
	 * @see #getLocalizedMessage
	 * @see #getLocalizedMessage(Locale)
	 * @see Throwable#getMessage
	 */
	public String getMessage()
	{
		if (info == null)
		{	return super.getMessage();
		}

		// Uses SpecifiedLocale.NULL_LOCALE rather than the default locale, so the text can differ
		// from getLocalizedMessage(). No empty-string fallback is applied.
		return info.format(SpecifiedLocale.NULL_LOCALE);
	}
}
