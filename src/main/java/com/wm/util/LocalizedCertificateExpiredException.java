package com.wm.util;

import java.security.cert.CertificateExpiredException;
import java.util.Locale;

/**
 * A CertificateExpiredException whose text comes from a LocalizedExceptionInfo, re-evaluated on
 * every call. Catch blocks for CertificateExpiredException or CertificateException also catch it.
 * Without info, as after the no-argument or String constructors, the plain superclass message is
 * used.
 */
public class LocalizedCertificateExpiredException extends CertificateExpiredException implements SpecifiedLocale
{
	/**
	 * The information that makes up this exception.
	 * @see LocalizedExceptionInfo
	 */
    LocalizedExceptionInfo	info;
	
	/**
	 * info stays null, so getMessage and both getLocalizedMessage forms return the superclass
	 * message, which is null here.
	 */
	public LocalizedCertificateExpiredException()
	{
	}
	
	/**
	 * Uses the name of bundleClass as the resource bundle base name.
	 * @param bundleClass			the Class whose name is the base name of the
	 * 								resource bundle and whose loader loads it
	 * @param bundleKey				the message number for the exception
	 * @param anUndefBundleKey		not used
	 */
	public LocalizedCertificateExpiredException(Class bundleClass, String bundleKey, String anUndefBundleKey)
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
	public LocalizedCertificateExpiredException(Class bundleClass, String bundleKey, String anUndefBundleKey, String anOffendingString)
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
	public LocalizedCertificateExpiredException(Class bundleClass, String bundleKey, String anUndefBundleKey, Object[] someOffendingValues)
	{	super();
		
		// create the exception info
		info =	new LocalizedExceptionInfo(bundleClass, bundleKey, anUndefBundleKey, someOffendingValues);
	}	
	/**
	 * Pass in a message.
	 * @param aMessage	a message to pass to the superclass
	 */
	public LocalizedCertificateExpiredException(String aMessage)
	{	super(aMessage);
	}
	
	/**
	 * Pass in the locale specific information required for error translation.
	 * @param bundleBaseName	the base name of this bundle
	 * @param bundleKey			the message number for the exception
	 * @param theBundleClassLoader	the class loader used to load the bundle;
	 * 								if null, the loader of LocalizedExceptionInfo is used
	 */
	public LocalizedCertificateExpiredException(String bundleBaseName, String bundleKey, ClassLoader theBundleClassLoader)
	{	super();
		
		// create the exception info
		info =	new LocalizedExceptionInfo(bundleBaseName, bundleKey, theBundleClassLoader);
	}	
	/**
	 * Pass in the locale specific information required for error translation.
	 * @param bundleBaseName	the base name of this bundle
	 * @param bundleKey			the message number for the exception
	 * @param aNullableSubstitution	a String which may be the offending value which
	 * caused the exception to be thrown; null is replaced by an empty string.
	 * @param theBundleClassLoader	the class loader used to load the bundle;
	 * 								if null, the loader of LocalizedExceptionInfo is used
	 */
	public LocalizedCertificateExpiredException(String bundleBaseName, String bundleKey, String aNullableSubstitution, ClassLoader theBundleClassLoader)
	{	super();
		
		// create the exception info
		info =	new LocalizedExceptionInfo(bundleBaseName, bundleKey, aNullableSubstitution, theBundleClassLoader);
	}	
	/**
	 * Pass in the locale specific information required for error translation.
	 * @param bundleBaseName	the base name of this bundle
	 * @param bundleKey			the message number for the exception
	 * @param someSubstitutions an array of values which may include the
	 * offending value(s) which caused the exception to be thrown.
	 * @param theBundleClassLoader	the class loader used to load the bundle;
	 * 								if null, the loader of LocalizedExceptionInfo is used
	 */
	public LocalizedCertificateExpiredException(String bundleBaseName, String bundleKey, Object[] someSubstitutions,
									ClassLoader theBundleClassLoader)
	{	super();
	
		// create the exception info
		info =	new LocalizedExceptionInfo(bundleBaseName, bundleKey, someSubstitutions, theBundleClassLoader);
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
			
		// Formats with Locale.getDefault() as it is at call time. A later change of the default
		// locale changes the text. Throwable.toString() goes through this method. A missing bundle
		// throws MissingResourceException here rather than at construction.
		return info.format();
	}	
	/**
	 * If this exception was initialized with the info object,
	 * re-evaluate the message using the specified locale. If this class was
	 * instantiated via the superclass(es), return superclass.getLocalizedMessage.
	 * @param aLocale	the Locale to use during the evaluation of the
	 * message.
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
		
		// With no info, aLocale has no effect and the superclass message is returned. With info,
		// aLocale must not be null: it is passed on to ResourceBundle.getBundle, which throws
		// NullPointerException for null.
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
	{	if (info == null)
		{	return super.getMessage();
		}

		// Formats with SpecifiedLocale.NULL_LOCALE rather than the default locale, so the text may
		// differ from getLocalizedMessage(). No empty-string fallback is applied, so null is
		// possible.
		return info.format(SpecifiedLocale.NULL_LOCALE);
	}
}
