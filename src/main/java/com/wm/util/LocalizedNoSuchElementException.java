/*
 * A NoSuchElementException that can take its message from a LocalizedExceptionInfo instead of a
 * fixed string. The bundle-class and bundle-base-name constructors build that info with an
 * optional single substitution or an array of them, while the no-argument and plain message
 * constructors leave it null. The getters all branch on info. Null falls back to the inherited
 * message; otherwise the text comes from info.format with no locale, the caller's locale, or
 * SpecifiedLocale.NULL_LOCALE for getMessage.
 */
package com.wm.util;

import java.util.Locale;
import java.util.NoSuchElementException;

public
class LocalizedNoSuchElementException extends NoSuchElementException
				       implements SpecifiedLocale
{
    /**
     * Package-visible and left null by the plain constructors, which makes the inherited message
     * the source of text.
     */
    LocalizedExceptionInfo info;

    public
    LocalizedNoSuchElementException()
    {
    }

    public
    LocalizedNoSuchElementException(Class bundleClass, String bundleKey, String sourceID)
    {
	info = new LocalizedExceptionInfo(bundleClass, bundleKey, sourceID);
    }

    public
    LocalizedNoSuchElementException(Class bundleClass, String bundleKey, String sourceID, String substitution)
    {
	info = new LocalizedExceptionInfo(bundleClass, bundleKey, sourceID, substitution);
    }

    public
    LocalizedNoSuchElementException(Class bundleClass, String bundleKey, String sourceID, Object[] substitutions)
    {
	info = new LocalizedExceptionInfo(bundleClass, bundleKey, sourceID, substitutions);
    }

    public
    LocalizedNoSuchElementException(String message)
    {
	super(message);
    }

    public
    LocalizedNoSuchElementException(String bundleBaseName, String bundleKey, ClassLoader theBundleClassLoader)
    {
	info = new LocalizedExceptionInfo(bundleBaseName, bundleKey, theBundleClassLoader);
    }

    public
    LocalizedNoSuchElementException(String bundleBaseName, String bundleKey, String substitution, ClassLoader theBundleClassLoader)
    {
	info = new LocalizedExceptionInfo(bundleBaseName, bundleKey, substitution, theBundleClassLoader);
    }

    public
    LocalizedNoSuchElementException(String bundleBaseName, String bundleKey, Object[] substitutions, ClassLoader theBundleClassLoader)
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

	// getMessage formats against SpecifiedLocale.NULL_LOCALE rather than with the no-argument
	// format used by getLocalizedMessage().
	return info.format(SpecifiedLocale.NULL_LOCALE);
    }
}
