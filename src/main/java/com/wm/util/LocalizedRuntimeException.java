/*
 * A RuntimeException carrying an optional LocalizedExceptionInfo from which its message text is
 * formatted. Info is built from a bundle class or base name, a key and optional substitutions, or
 * taken over from a LocalizedException. The no-argument and plain message constructors leave it
 * null. The getters test info first and fall back to the inherited message when it is null;
 * otherwise they delegate to info.format with no locale, the given locale or
 * SpecifiedLocale.NULL_LOCALE.
 */
package com.wm.util;

import java.util.Locale;

public
class LocalizedRuntimeException extends RuntimeException
				implements SpecifiedLocale
{
    LocalizedExceptionInfo info;

    public
    LocalizedRuntimeException()
    {
    }

    // Protected so that wrapping subclasses may reuse the localized
    // info of a LocalizedException.
    protected
    LocalizedRuntimeException(LocalizedException exception)
    {
	// The wrapper holds the same info object as the wrapped exception, so both produce their text
	// from one shared instance; a null argument throws NullPointerException here.
	info = exception.info;
    }

    public
    LocalizedRuntimeException(Class bundleClass, String bundleKey, String sourceID)
    {
	info = new LocalizedExceptionInfo(bundleClass, bundleKey, sourceID);
    }

    public
    LocalizedRuntimeException(Class bundleClass, String bundleKey, String sourceID, String substitution)
    {
	info = new LocalizedExceptionInfo(bundleClass, bundleKey, sourceID, substitution);
    }

    public
    LocalizedRuntimeException(Class bundleClass, String bundleKey, String sourceID, Object[] substitutions)
    {
	info = new LocalizedExceptionInfo(bundleClass, bundleKey, sourceID, substitutions);
    }

    public
    LocalizedRuntimeException(String message)
    {
	super(message);
    }

    public
    LocalizedRuntimeException(String bundleBaseName, String bundleKey, ClassLoader theBundleClassLoader)
    {
	info = new LocalizedExceptionInfo(bundleBaseName, bundleKey, theBundleClassLoader);
    }

    public
    LocalizedRuntimeException(String bundleBaseName, String bundleKey, String substitution, ClassLoader theBundleClassLoader)
    {
	info = new LocalizedExceptionInfo(bundleBaseName, bundleKey, substitution, theBundleClassLoader);
    }

    public
    LocalizedRuntimeException(String bundleBaseName, String bundleKey, Object[] substitutions, ClassLoader theBundleClassLoader)
    {
	info = new LocalizedExceptionInfo(bundleBaseName, bundleKey, substitutions, theBundleClassLoader);
    }

    public
    String getLocalizedMessage()
    {
	if (info == null)
		{
		return super.getLocalizedMessage();
		}

	return info.format();
    }

    public
    String getLocalizedMessage(Locale locale)
    {
	// When info is null the requested locale plays no part in the result.
	if (info == null)
		{
		return super.getLocalizedMessage();
		}

	return info.format(locale);
    }

    public
    String getMessage()
    {
	if (info == null)
		{
		return super.getMessage();
		}

	return info.format(SpecifiedLocale.NULL_LOCALE);
    }
}
