/*
 * An InterruptedIOException whose message text can come from a LocalizedExceptionInfo built from a
 * bundle class or bundle base name plus a key, with optional substitution values. The no-argument
 * and plain message constructors leave that info object null, and every other constructor builds
 * it. Each message getter checks info first. When it is null the getter falls back to the
 * inherited message; otherwise it hands formatting to info with no locale, the given locale or
 * SpecifiedLocale.NULL_LOCALE.
 */
package com.wm.util;

import java.io.InterruptedIOException;
import java.util.Locale;

// If you don't have a localized description then consider making
// an InterruptedIOException instead of this.

public
class LocalizedInterruptedIOException extends InterruptedIOException
				       implements SpecifiedLocale
{
    /**
     * Null when built by the no-argument or plain message constructor; every getter tests this to
     * choose between the inherited text and info's formatting.
     */
    LocalizedExceptionInfo info;

    public
    LocalizedInterruptedIOException()
    {
    }

    public
    LocalizedInterruptedIOException(Class bundleClass, String bundleKey, String sourceID)
    {
	info = new LocalizedExceptionInfo(bundleClass, bundleKey, sourceID);
    }

    public
    LocalizedInterruptedIOException(Class bundleClass, String bundleKey, String sourceID, String substitution)
    {
	info = new LocalizedExceptionInfo(bundleClass, bundleKey, sourceID, substitution);
    }

    public
    LocalizedInterruptedIOException(Class bundleClass, String bundleKey, String sourceID, Object[] substitutions)
    {
	info = new LocalizedExceptionInfo(bundleClass, bundleKey, sourceID, substitutions);
    }

    public
    LocalizedInterruptedIOException(String message)
    {
	super(message);
    }

    public
    LocalizedInterruptedIOException(String bundleBaseName, String bundleKey, ClassLoader theBundleClassLoader)
    {
	info = new LocalizedExceptionInfo(bundleBaseName, bundleKey, theBundleClassLoader);
    }

    public
    LocalizedInterruptedIOException(String bundleBaseName, String bundleKey, String substitution, ClassLoader theBundleClassLoader)
    {
	info = new LocalizedExceptionInfo(bundleBaseName, bundleKey, substitution, theBundleClassLoader);
    }

    public
    LocalizedInterruptedIOException(String bundleBaseName, String bundleKey, Object[] substitutions, ClassLoader theBundleClassLoader)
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
	// Without info the locale argument is ignored and the inherited localized message is returned.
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
