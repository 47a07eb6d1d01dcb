package com.wm.util;

import java.io.IOException;
import java.util.Locale;

/**
 * An IOException whose text is rebuilt from a LocalizedExceptionInfo on every read, so catch
 * blocks for IOException see localized text. The no-argument and String constructors leave info
 * null, and then the plain IOException message is used.
 */
public class LocalizedIOException extends IOException implements SpecifiedLocale
{
	/**
	 * The information that makes up this exception.
	 * @see LocalizedExceptionInfo
	 */
	LocalizedExceptionInfo	info;

	/**
	 * With info null, all message methods return the superclass message, which is null here.
	 */
	public LocalizedIOException()
	{
	}
	
	/**
	 * Uses the name of bundleClass as the resource bundle base name.
	 * @param bundleClass			the Class whose name is the base name of the
	 * 								resource bundle and whose loader loads it
	 * @param bundleKey				the message number for the exception
	 * @param anUndefBundleKey		not used
	 */
	public LocalizedIOException(Class bundleClass, String bundleKey, String anUndefBundleKey)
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
	public LocalizedIOException(Class bundleClass, String bundleKey, String anUndefBundleKey, String anOffendingString)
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
	public LocalizedIOException(Class bundleClass, String bundleKey, String anUndefBundleKey, Object[] someOffendingValues)
	{	super();
		
		// create the exception info
		info =	new LocalizedExceptionInfo(bundleClass, bundleKey, anUndefBundleKey, someOffendingValues);
	}
	
	/**
	 * @param aMessage	a message to pass to the superclass
	 */
	public LocalizedIOException(String aMessage)
	{	super(aMessage);
	}

	/**
	 * Pass in the locale specific information required for error translation.
	 * @param aBundleBaseName	the base name of this bundle
	 * @param aBundleKey			the message number for the exception
	 * @param theBundleClassLoader	the class loader used to load the bundle;
	 * 								if null, the loader of LocalizedExceptionInfo is used
	 */
	public LocalizedIOException(String aBundleBaseName, String aBundleKey, ClassLoader theBundleClassLoader)
	{	super();
	
		// create the exception info
		info =	new LocalizedExceptionInfo(aBundleBaseName, aBundleKey, theBundleClassLoader);
	}
	
	/**
	 * Pass in the locale specific information required for error translation.
	 * @param aBundleBaseName	the base name of this bundle
	 * @param aBundleKey			the message number for the exception
	 * @param aNullableSubstitution	a String which may be the offending value which
	 * caused the exception to be thrown; null is replaced by an empty string.
	 * @param theBundleClassLoader	the class loader used to load the bundle;
	 * 								if null, the loader of LocalizedExceptionInfo is used
	 */
	public LocalizedIOException(String aBundleBaseName, String aBundleKey, String aNullableSubstitution, ClassLoader theBundleClassLoader)
	{	super();
		
		// create the exception info
		info =	new LocalizedExceptionInfo(aBundleBaseName, aBundleKey, aNullableSubstitution, theBundleClassLoader);
	}
	
	/**
	 * Pass in the locale specific information required for error translation.
	 * @param aBundleBaseName	the base name of this bundle
	 * @param aBundleKey			the message number for the exception
	 * @param someSubstitutions an array of values which may include the
	 * offending value(s) which caused the exception to be thrown.
	 * @param theBundleClassLoader	the class loader used to load the bundle;
	 * 								if null, the loader of LocalizedExceptionInfo is used
	 */
	public LocalizedIOException(String aBundleBaseName, String aBundleKey, Object[] someSubstitutions,
									ClassLoader theBundleClassLoader)
	{	super();
	
		// create the exception info
		info =	new LocalizedExceptionInfo(aBundleBaseName, aBundleKey, someSubstitutions, theBundleClassLoader);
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
			
		// Looks the bundle up with Locale.getDefault() at call time. A missing bundle throws
		// MissingResourceException from here, not from the constructor. Throwable.toString() and
		// printed stack traces go through this method.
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
		
		// aLocale is ignored when info is null. Otherwise it must be non-null: it reaches
		// ResourceBundle.getBundle, which throws NullPointerException for null. Only
		// LocalizedException maps a null locale to the default.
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

		// Formats with SpecifiedLocale.NULL_LOCALE, not the default locale, so this text may
		// differ from getLocalizedMessage(). No null fallback is applied here.
		return info.format(SpecifiedLocale.NULL_LOCALE);
	}
}
