package com.wm.util;

import java.security.cert.CertificateException;
import java.util.Locale;

/**
 * Carries its message as a LocalizedExceptionInfo that is formatted again on every call, so the
 * text follows the locale asked for at read time rather than being fixed when thrown. The
 * no-argument and String constructors leave info null, and every message method then falls back to
 * the plain CertificateException message.
 */
public class LocalizedCertificateException extends CertificateException implements SpecifiedLocale
{	/**
	 * The information that makes up this exception.
	 * @see LocalizedExceptionInfo
	 */
    LocalizedExceptionInfo	info;
	
	/**
	 * Leaves info null, so all message methods return the superclass message, which is null for
	 * this constructor.
	 */
	public LocalizedCertificateException()
	{
	}
	
	/**
	 * Uses the name of bundleClass as the resource bundle base name.
	 * @param bundleClass			the Class whose name is the base name of the
	 * 								resource bundle and whose loader loads it
	 * @param bundleKey				the message number for the exception
	 * @param anUndefBundleKey		not used
	 */
	public LocalizedCertificateException(Class bundleClass, String bundleKey, String anUndefBundleKey)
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
	public LocalizedCertificateException(Class bundleClass, String bundleKey, String anUndefBundleKey, String anOffendingString)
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
	public LocalizedCertificateException(Class bundleClass, String bundleKey, String anUndefBundleKey, Object[] someOffendingValues)
	{	super();
		
		// create the exception info
		info =	new LocalizedExceptionInfo(bundleClass, bundleKey, anUndefBundleKey, someOffendingValues);
	}	
	/**
	 * Passes in a message for this throwable.
	 * @param aMessage	a message for this Throwable
	 */
	public LocalizedCertificateException(String aMessage)
	{	super(aMessage);
	}
	
	/**
	 * Pass in the locale specific information required for error translation.
	 * @param bundleBaseName	the base name of this bundle
	 * @param bundleKey			the message number for the exception
	 * @param theBundleClassLoader	the class loader used to load the bundle;
	 * 								if null, the loader of LocalizedExceptionInfo is used
	 */
	public LocalizedCertificateException(String bundleBaseName, String bundleKey, ClassLoader theBundleClassLoader)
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
	public LocalizedCertificateException(String bundleBaseName, String bundleKey, String aNullableSubstitution, ClassLoader theBundleClassLoader)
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
	public LocalizedCertificateException(String bundleBaseName, String bundleKey, Object[] someSubstitutions,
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
			
		// The bundle is looked up here, not in the constructor, so a bundle that cannot be found
		// throws MissingResourceException from this call. Throwable.toString() calls this method,
		// so toString and printed stack traces show the default-locale text.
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
		
		// aLocale is ignored when info is null. When info is set, a null aLocale reaches
		// ResourceBundle.getBundle, which throws NullPointerException; LocalizedException maps
		// null to the default locale instead.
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

		// Uses SpecifiedLocale.NULL_LOCALE, not the default locale, so getMessage and
		// getLocalizedMessage can return different text for the same exception.
		return info.format(SpecifiedLocale.NULL_LOCALE);
	}
}
