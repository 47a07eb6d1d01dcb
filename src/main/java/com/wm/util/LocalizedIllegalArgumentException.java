package com.wm.util;

import java.util.Locale;

/**
 * An unchecked IllegalArgumentException whose text comes from a LocalizedExceptionInfo evaluated
 * at read time. Callers catching IllegalArgumentException catch it too. Without info, the plain
 * superclass message is used.
 */
public class LocalizedIllegalArgumentException extends IllegalArgumentException implements SpecifiedLocale
{
	/**
	 * The information that makes up this exception.
	 * @see LocalizedExceptionInfo
	 */
	LocalizedExceptionInfo	info;
	
	/**
	 * info stays null, so every message method returns the superclass message, which is null for
	 * this constructor.
	 */
	public LocalizedIllegalArgumentException()
	{
	}
	
	/**
	 * Uses the name of bundleClass as the resource bundle base name.
	 * @param bundleClass			the Class whose name is the base name of the
	 * 								resource bundle and whose loader loads it
	 * @param bundleKey				the message number for the exception
	 * @param anUndefBundleKey		not used
	 */
	public LocalizedIllegalArgumentException(Class bundleClass, String bundleKey, String anUndefBundleKey)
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
	public LocalizedIllegalArgumentException(Class bundleClass, String bundleKey, String anUndefBundleKey, String anOffendingString)
	{	super();
		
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
	public LocalizedIllegalArgumentException(Class bundleClass, String bundleKey, String anUndefBundleKey, Object[] someOffendingValues)
	{	super();
		
		// create the exception info
		info =	new LocalizedExceptionInfo(bundleClass, bundleKey, anUndefBundleKey, someOffendingValues);
	}	
	/**
	 * @param aMessage	a message to pass to the superclass
	 */
	public LocalizedIllegalArgumentException(String aMessage)
	{	super(aMessage);
	}

	/**
	 * Pass in the locale specific information required for error translation.
	 * @param aBundleBaseName	the base name of this bundle
	 * @param aBundleKey			the message number for the exception
	 * @param theBundleBaseName	the class loader used to load the bundle;
	 * 							if null, the loader of LocalizedExceptionInfo is used
	 */
	public LocalizedIllegalArgumentException(String aBundleBaseName, String aBundleKey, ClassLoader theBundleBaseName)
	{	super();
		
		// create the exception info
		info =	new LocalizedExceptionInfo(aBundleBaseName, aBundleKey, theBundleBaseName);
	}	
	/**
	 * Pass in the locale specific information required for error translation.
	 * @param aBundleBaseName	the base name of this bundle
	 * @param aBundleKey			the message number for the exception
	 * @param aNullableSubstitution	a String which may be the offending value which
	 * caused the exception to be thrown; null is replaced by an empty string.
	 * @param theBundleBaseName	the class loader used to load the bundle;
	 * 							if null, the loader of LocalizedExceptionInfo is used
	 */
	public LocalizedIllegalArgumentException(String aBundleBaseName, String aBundleKey, String aNullableSubstitution, ClassLoader theBundleBaseName)
	{	super();
		
		// create the exception info
		info =	new LocalizedExceptionInfo(aBundleBaseName, aBundleKey, aNullableSubstitution, theBundleBaseName);
	}	
	/**
	 * Pass in the locale specific information required for error translation.
	 * @param aBundleBaseName	the base name of this bundle
	 * @param aBundleKey			the message number for the exception
	 * @param someSubstitutions an array of values which may include the
	 * offending value(s) which caused the exception to be thrown.
	 * @param theBundleBaseName	the class loader used to load the bundle;
	 * 							if null, the loader of LocalizedExceptionInfo is used
	 */
	public LocalizedIllegalArgumentException(String aBundleBaseName, String aBundleKey, Object[] someSubstitutions,
									ClassLoader theBundleBaseName)
	{	super();
	
		// create the exception info
		info =	new LocalizedExceptionInfo(aBundleBaseName, aBundleKey, someSubstitutions, theBundleBaseName);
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
	{	// If we weren't instantiated with the localization objects,
		// fall back to the superclass message.
		if (info == null)
			return super.getLocalizedMessage();
			
		// Uses the default locale as it is when called, so the same exception can read differently
		// after the default changes. Throwable.toString() uses this method. A missing bundle
		// throws MissingResourceException here.
		return info.format();
	}
	
	/**
	 * If this exception was initialized with the info object,
	 * evaluate the message using the specified locale. If this class was
	 * instantiated via the superclass(es), return superclass.getLocalizedMessage.
	 * @param aLocale	the Locale to use during the evaluation of the message.
	 * @return the re-evaluated locale specific message.
	 * If this exception is not localizable, the base class's message is returned.
	 * @see LocalizedExceptionInfo
	 * @see Object#getLocalizedMessage
	 */
	public String getLocalizedMessage(Locale aLocale)
	{	// If we weren't instantiated with the localization objects,
		// fall back to the superclass message.
		if (info == null)
			return super.getLocalizedMessage();
		
		// With info null, aLocale has no effect. With info set, a null aLocale is passed to
		// ResourceBundle.getBundle, which throws NullPointerException.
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

		// Formats with SpecifiedLocale.NULL_LOCALE instead of the default locale, so getMessage
		// and getLocalizedMessage may differ. The result may be null.
		return info.format(SpecifiedLocale.NULL_LOCALE);
	}
}
