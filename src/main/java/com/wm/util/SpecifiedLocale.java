package com.wm.util;

import java.util.Locale;

/**
 * Implemented by the localized exceptions and messages: NULL_LOCALE is the locale their default
 * text is formatted in, the root locale, which selects a bundle's base (untranslated) texts.
 */
public interface SpecifiedLocale
{
	public static final Locale NULL_LOCALE = Locale.ROOT;
}
