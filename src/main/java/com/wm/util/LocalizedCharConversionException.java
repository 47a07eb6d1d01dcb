package com.wm.util;

import java.io.CharConversionException;
import java.util.Locale;

/**
 * A CharConversionException, and so an IOException, whose text is built from a
 * LocalizedExceptionInfo each time it is read. Without info, the plain superclass message is used.
 */
public class LocalizedCharConversionException extends CharConversionException implements SpecifiedLocale
{	/**
	 * The information that makes up this exception.
	 * @see LocalizedExceptionInfo
	 */
	LocalizedExceptionInfo	info;
	
	/**
	 * info stays null, so the messages are the superclass ones, null here.
	 */
	public LocalizedCharConversionException()
	{
	}
	
	/**
	 * @param bundleClass class whose name is the message catalog for this exception
	 * @param bundleKey message number for this exception
	 * @param anUndefBundleKey not used
	 */
	public LocalizedCharConversionException(Class bundleClass, String bundleKey, String anUndefBundleKey)
	{	super();
		
		// create the exception info
		info =	new LocalizedExceptionInfo(bundleClass, bundleKey, anUndefBundleKey);
	}
	/**
	 * @param bundleClass class whose name is the message catalog for this exception
	 * @param bundleKey message number for this exception
	 * @param anUndefBundleKey not used
	 * @param anOffendingString a String which may be the offending value which
	 * caused the exception to be thrown.
	 */
	public LocalizedCharConversionException(Class bundleClass, String bundleKey, String anUndefBundleKey, String anOffendingString)
	{	super();
		
		// create the exception info
		info =	new LocalizedExceptionInfo(bundleClass, bundleKey, anUndefBundleKey, anOffendingString);
	}
	/**
	 * @param bundleClass class whose name is the message catalog for this exception
	 * @param bundleKey message number for this exception
	 * @param anUndefBundleKey not used
	 * @param someOffendingValues values that caused the problem
	 */
	public LocalizedCharConversionException(Class bundleClass, String bundleKey, String anUndefBundleKey, Object[] someOffendingValues)
	{	super();
		
		// create the exception info
		info =	new LocalizedExceptionInfo(bundleClass, bundleKey, anUndefBundleKey, someOffendingValues);
	}
	/**
	 * @param aMessage a message for the superclass
	 */
	public LocalizedCharConversionException(String aMessage)
	{	super(aMessage);
	}
	
	/**
	 * @param bundleBaseName message catalog info for this exception
	 * @param bundleKey message number for this exception
	 * @param theBundleClassLoader class loader used to load the message catalog
	 */
	public LocalizedCharConversionException(String bundleBaseName, String bundleKey, ClassLoader theBundleClassLoader)
	{	super();
		
		// create the exception info
		info =	new LocalizedExceptionInfo(bundleBaseName, bundleKey, theBundleClassLoader);
	}	
	/**
	 * @param bundleBaseName message catalog info for this exception
	 * @param bundleKey message number for this exception
	 * @param aNullableSubstitution additional text to add to the message string
	 * @param theBundleClassLoader class loader used to load the message catalog
	 */
	public LocalizedCharConversionException(String bundleBaseName, String bundleKey, String aNullableSubstitution, ClassLoader theBundleClassLoader)
	{	super();
		
		// create the exception info
		info =	new LocalizedExceptionInfo(bundleBaseName, bundleKey, aNullableSubstitution, theBundleClassLoader);
	}	
	/**
	 * @param bundleBaseName message catalog info for this exception
	 * @param bundleKey message number for this exception
	 * @param someSubstitutions values to use for message substitution
	 * @param theBundleClassLoader class loader used to load the message catalog
	 */
	public LocalizedCharConversionException(String bundleBaseName, String bundleKey, Object[] someSubstitutions,
									ClassLoader theBundleClassLoader)
	{	super();
	
		// create the exception info
		info =	new LocalizedExceptionInfo(bundleBaseName, bundleKey, someSubstitutions, theBundleClassLoader);
	}
	/**
	 * @return string with the appropriate localization applied
	 * @see LocalizedExceptionInfo
	 * @see Object#getLocalizedMessage
	 */
	public String getLocalizedMessage()
	{	// If we weren't instantiated with the localization objects,
		// fall back to the superclass message.
		if (info == null)
			return super.getLocalizedMessage();
			
		// Uses the default locale at call time. Throwable.toString() relies on this method. A
		// missing bundle throws MissingResourceException here.
		return info.format();
	}	
	/**
	 * @return string with the appropriate localization applied
	 * @see LocalizedExceptionInfo
	 * @see Object#getLocalizedMessage
	 */
	public String getLocalizedMessage(Locale aLocale)
	{	// If we weren't instantiated with the localization objects,
		// fall back to the superclass message.
		if (info == null)
			return super.getLocalizedMessage();
		
		// aLocale only matters when info is set, and then it must be non-null, since
		// ResourceBundle.getBundle rejects a null locale.
		return info.format(aLocale);
	}	
	/**
	 * @return string formatted with SpecifiedLocale.NULL_LOCALE, or the
	 * superclass message if not localizable
	 * @see #getLocalizedMessage
	 * @see #getLocalizedMessage(Locale)
	 * @see Throwable#getMessage
	 */
	public String getMessage()
	{	if (info == null)
		{	return super.getMessage();
		}

		// Uses SpecifiedLocale.NULL_LOCALE rather than the default locale, so the result may
		// differ from getLocalizedMessage(). It may be null.
		return info.format(SpecifiedLocale.NULL_LOCALE);
	}
}
