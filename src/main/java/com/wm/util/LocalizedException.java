package com.wm.util;

import com.wm.data.IData;

import java.util.Locale;

/**
 * A checked exception whose text comes from a LocalizedExceptionInfo when one is set. It can also
 * wrap another Throwable and carry an IData of extra details; neither of these changes the message
 * text.
 */
public class LocalizedException extends Exception implements SpecifiedLocale
{
	/**
	 * The information that makes up this exception.
	 * @see LocalizedExceptionInfo
	 */
	LocalizedExceptionInfo info;
	/**
	 * Set only by the wrapping constructors. Those constructors do not set Throwable's own cause,
	 * so getCause() returns null and the original is reached through getWrappedException.
	 */
	Throwable wrapped;
	
	IData details;

	public LocalizedException()
	{
	}

	/**
	 * Passes in only the stuff associated with localization.
	 * @param aLocalizedExceptionInfo	the localization information
	 */
	public LocalizedException(LocalizedExceptionInfo aLocalizedExceptionInfo)
	{
		// Stored as given, not copied, so exceptions built from the same info object share it. A
		// null argument leaves the exception non-localized.
		info = aLocalizedExceptionInfo;
	}

	/**
	 * Uses the name of bundleClass as the resource bundle base name.
	 * @param bundleClass			the Class whose name is the base name of the
	 * 								resource bundle and whose loader loads it
	 * @param bundleKey				the message number for the exception
	 * @param anUndefBundleKey		not used
	 */
	public LocalizedException(Class bundleClass, String bundleKey, String anUndefBundleKey)
	{
	    super();
		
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
	public LocalizedException(Class bundleClass, String bundleKey, String anUndefBundleKey, String anOffendingString)
	{	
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
	public LocalizedException(Class bundleClass, String bundleKey, String anUndefBundleKey, Object[] someOffendingValues)
	{	
		super();
		
		// create the exception info
		info =	new LocalizedExceptionInfo(bundleClass, bundleKey, anUndefBundleKey, someOffendingValues);
	}

	/**
	 * Passes in a message for this throwable.
	 * @param aMessage	a message for this Throwable
	 */
	public LocalizedException(String aMessage)
	{	
		super(aMessage);
	}

	/**
	 * Pass in the locale specific information required for error translation.
	 * @param bundleBaseName	the base name of this bundle
	 * @param bundleKey			the message number for the exception
	 * @param theBundleClassLoader	the class loader used to load the bundle;
	 * 								if null, the loader of LocalizedExceptionInfo is used
	 */
	public LocalizedException(String bundleBaseName, String bundleKey, ClassLoader theBundleClassLoader)
	{
	    super();
		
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
	public LocalizedException(String bundleBaseName, String bundleKey, String aNullableSubstitution, ClassLoader theBundleClassLoader)
	{	
		super();
		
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
	public LocalizedException(String bundleBaseName, String bundleKey, Object[] someSubstitutions, ClassLoader theBundleClassLoader)
	{	
		super();
	
		// create the exception info
		info =	new LocalizedExceptionInfo(bundleBaseName, bundleKey, someSubstitutions, theBundleClassLoader);
	}
	
	/**
	 * Wraps a Throwable in a locale specific exception.
	 * The message of the new exception is cause.toString(), a
	 * LocalizedExceptionInfo is created from the supplied parameters, and
	 * cause is kept as the wrapped exception.
	 * @param bundleBaseName	the base name of this bundle
	 * @param bundleKey			the message number for the exception
	 * @param cause				the wrapped exception
	 * @param someSubstitutions an array of values which may include the
	 * offending value(s) which caused the exception to be thrown.
	 * @param theBundleClassLoader	the class loader used to load the bundle;
	 * 								if null, the loader of LocalizedExceptionInfo is used
	 */
	public LocalizedException(String bundleBaseName, String bundleKey, Throwable cause, Object[] someSubstitutions,
	                          ClassLoader theBundleClassLoader)
	{	
		// cause must not be null, because toString() is called on it first. info is always set
		// below, so the message overrides never return this superclass text.
		super(cause.toString());
	
		// create the exception info
		info =	new LocalizedExceptionInfo(bundleBaseName, bundleKey, someSubstitutions, theBundleClassLoader);
		
		// The wrapped Throwable takes no part in the message; it is returned only by
		// getWrappedException.
		wrapped = cause;
	}

	/**
	 * Wraps a Throwable in a locale specific exception.
	 * The message of the new exception is cause.toString(), a
	 * LocalizedExceptionInfo is created from the supplied parameters, and
	 * cause is kept as the wrapped exception.
	 * @param bundleClass		the Class whose name is the base name of the
	 * 							resource bundle and whose loader loads it
	 * @param bundleKey			the message number for the exception
	 * @param catchBlockIgnored	not used
	 * @param cause				the wrapped exception
	 * @param someSubstitutions an array of values which may include the
	 * offending value(s) which caused the exception to be thrown.
	 */
	public LocalizedException(Class bundleClass, String bundleKey, String catchBlockIgnored, Throwable cause,
					Object[] someSubstitutions)
	{
		// cause must be non-null. No check is made on bundleClass, and a null bundleClass fails
		// only when a message is formatted, with IllegalStateException.
		super(cause.toString());

		// create the exception info
		info =	new LocalizedExceptionInfo(bundleClass, bundleKey, catchBlockIgnored, someSubstitutions);
		
		wrapped = cause;
	}

	/**
	 * Wraps a Throwable in a locale specific exception.
	 * The message of the new exception is cause.toString(). If cause is a
	 * LocalizedException, its LocalizedExceptionInfo is shared with the new
	 * exception. cause is kept as the wrapped exception.
	 * @param cause		the original Throwable
	 */
	public LocalizedException(Throwable cause)
	{
		// create the exception info
	    super(cause.toString());
		// Only a LocalizedException cause lends its info, and the same object is shared, so both
		// exceptions format the same text. Any other cause leaves info null, and the message is
		// cause.toString(), e.g. "java.io.IOException: disk".
		if (cause instanceof LocalizedException)
		{	info = ((LocalizedException)cause).getInfo();
		}
		wrapped = cause;
	}

	/**
	 * @param details IData containing fields to be added
	 *                to the details document for this exception.
	 */
	public void setErrorDetails(IData details)
	{
		this.details = details;
	}

	/**
	 * Returns the error details set via setErrorDetails.
	 *
	 * @return IData containing fields to be added to the details document for this
	 * exception, or null if none were set.
	 */
	public IData getErrorDetails()
	{
		return details;
	}
	
	/**
	 * Get the associated LocalizedExceptionInfo for this LocalizedException.
	 * @return the LocalizedExceptionInfo for this LocalizedException
	 */
	public LocalizedExceptionInfo getInfo()
	{
		return info;
	}

	/**
	 * If this exception was initialized with the info object,
	 * re-evaluate the message using the default locale. If this class was
	 * instantiated via the superclass(es), return superclass.getLocalizedMessage.
	 * @return the re-evaluated locale specific message, never null.
	 * If this exception is not localizable, the base class's message is returned.
	 * @see LocalizedExceptionInfo
	 * @see Object#getLocalizedMessage
	 */
	public String getLocalizedMessage()
	{	// If we weren't instantiated with the localization objects,
		// fall back to the superclass message.
		String ret;

		if (info == null)
		{	ret = super.getLocalizedMessage();
		}
		else
		{	ret = info.format();
		}
		// format can return null when the B2B path catches an error before any text is built, and
		// the superclass message is null after the no-argument constructor. Both cases become an
		// empty string, so this method never returns null.
		if (ret == null)
			ret = new String();
		return ret;
	}
	
	/**
	 * If this exception was initialized with the info object,
	 * re-evaluate the message using the specified locale, or the default
	 * locale if aLocale is null. If this class was
	 * instantiated via the superclass(es), return superclass.getLocalizedMessage.
	 * @param aLocale	the Locale to use during the evaluation of the
	 * message.
	 * @return the re-evaluated locale specific message, never null.
	 * If this exception is not localizable, the base class's message is returned.
	 * @see LocalizedExceptionInfo
	 * @see Object#getLocalizedMessage
	 */
	public String getLocalizedMessage(Locale aLocale)
	{	// If we weren't instantiated with the localization objects,
		// fall back to the superclass message; without a locale,
		// use the default one.
		String ret;

		// A null aLocale selects the default locale instead of reaching ResourceBundle.getBundle,
		// which rejects null.
		if (info == null)
		{	ret = super.getLocalizedMessage();
		}
		else
		{	ret = (aLocale != null)
				? info.format(aLocale)
				: info.format();
		}

		if (ret == null)
			ret = new String();
		return ret;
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

		// Unlike getLocalizedMessage, this applies no empty-string fallback and may return null.
		return info.format(SpecifiedLocale.NULL_LOCALE);
	}

	/**
	 * If this exception was initialized with the info object,
	 * evaluate the message portion of the message without the message id prefix
	 * using SpecifiedLocale.NULL_LOCALE.
	 * @return the message without the message id prefix, or null if not localized
	 * @see LocalizedExceptionInfo
	 * @see Object#getLocalizedMessage
	 */
	public String getMsgOnly()
	{
		// Uses SpecifiedLocale.NULL_LOCALE, like getMessage, not the default locale.
		return getMsgOnly(SpecifiedLocale.NULL_LOCALE);
	}
	
	/**
	 * If this exception was initialized with the info object,
	 * evaluate the message portion of the message without the message id prefix
	 * using the specified locale, or the default locale if aLocale is null.
	 * @param aLocale the Locale to use during the evaluation of the
	 * message.
	 * @return the message without the message id prefix, or null if not localized
	 * @see LocalizedExceptionInfo
	 * @see Object#getLocalizedMessage
	 */
	public String getMsgOnly(Locale aLocale)
	{
		if (info == null)
		{	return null;
		}

		if (aLocale == null)
		{	aLocale = Locale.getDefault();
		}

		// Only a B2BListResourceBundle separates the id from the text. For any other bundle the
		// result is the whole substituted bundle text.
		return info.formatMsgOnly(aLocale);
	}
	
	/**
	 * Returns a String containing the "message id" portion of the message, if
	 * this exception is localized. Otherwise, returns null.
	 * @see LocalizedExceptionInfo
	 * @see Object#getLocalizedMessage
	 */
	public String getMsgId()
	{
		if (info == null)
		{	return null;
		}
		// For bundles other than B2BListResourceBundle the message type is ignored, so this
		// returns the full text rather than an id.
		return info.formatMsgId(SpecifiedLocale.NULL_LOCALE);
	}
	
	/**
	 * @return the wrapped exception or null if none
	 */
	public Throwable getWrappedException()
	{
		return wrapped;
	}
}
