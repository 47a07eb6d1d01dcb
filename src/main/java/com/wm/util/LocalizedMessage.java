/*
 * Holds a bundle-based message outside of any exception. Each constructor builds a
 * LocalizedExceptionInfo from a bundle class or base name, a key and optional substitutions. The
 * getters pass it to format with no locale, a caller locale or SpecifiedLocale.NULL_LOCALE. There
 * is no plain-text constructor, so info is set by every constructor and the getters never test it
 * for null.
 */
package com.wm.util;

import java.util.Locale;

public class LocalizedMessage implements SpecifiedLocale {

    /**
     * Set once by whichever constructor runs and never reassigned afterwards.
     */
    private LocalizedExceptionInfo info;

    public LocalizedMessage(Class bundleClass,
			    String bundleKey,
			    String sourceID) {
	info = new LocalizedExceptionInfo(bundleClass, bundleKey, sourceID);
    }

    public LocalizedMessage(Class bundleClass,
			    String bundleKey,
			    String sourceID,
			    String substitution) {
	info =  new LocalizedExceptionInfo(bundleClass, bundleKey, sourceID,
	                                   substitution);
    }

    public LocalizedMessage(Class bundleClass,
			    String bundleKey,
			    String sourceID,
			    Object[] substitutions) {
	info = new LocalizedExceptionInfo(bundleClass, bundleKey, sourceID,
	                                  substitutions);
    }

    public LocalizedMessage(String bundleBaseName,
			    String bundleKey,
			    ClassLoader theBundleClassLoader) {
	info = new LocalizedExceptionInfo(bundleBaseName, bundleKey,
	                               theBundleClassLoader);
    }

    public LocalizedMessage(String bundleBaseName,
			    String bundleKey,
			    String substitution,
			    ClassLoader theBundleClassLoader) {
	info = new LocalizedExceptionInfo(bundleBaseName, bundleKey,
	                                  substitution, theBundleClassLoader);
    }

    public LocalizedMessage(String bundleBaseName,
			    String bundleKey,
			    Object[] substitutions,
			    ClassLoader theBundleClassLoader) {
	info = new LocalizedExceptionInfo(bundleBaseName, bundleKey,
	                                  substitutions, theBundleClassLoader);
    }

    public String getLocalizedMessage() {
	return info.format();
    }

    public String getLocalizedMessage(Locale locale) {
	// A null locale is routed to the no-argument format rather than passed to info.format(Locale).
	if (locale != null) {
	    return info.format(locale);
	} else {
	    return getLocalizedMessage();
	}
    }
  
    public String getMessage() {
	return info.format(SpecifiedLocale.NULL_LOCALE);
    }
  
}
