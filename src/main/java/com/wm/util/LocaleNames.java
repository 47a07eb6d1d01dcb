/*
 * Picks a Locale from a comma-separated language list such as "fr-CA;q=0.8, en". The per-entry
 * parser never returns null, so the first entry always decides the result. The JVM default comes
 * back only for null input or a list with no entries.
 */
package com.wm.util;

import java.util.Locale;
import java.util.StringTokenizer;

public class LocaleNames
{
    public static Locale getLocale(String languages) 
	{
        Locale defaultLocale = Locale.getDefault();
        if (languages == null) 
		{
            return defaultLocale;
        }

		StringTokenizer tokenizer = new StringTokenizer(languages, ",");
        
		while (tokenizer.hasMoreTokens()) 
		{
		    String lang = tokenizer.nextToken();
            Locale loc = getLocaleForLanguage(lang);

            if (loc != null) 
			{
                return loc;
            }
		}
        return defaultLocale;
    }

    /**
     * Drops any ";" parameter part, then splits on the first '-', or on '_' if there is no dash,
     * so "en_US;q=0.5" becomes language en and country US.
     */
    private static Locale getLocaleForLanguage(String lang) 
	{
        int semi;
        if ((semi = lang.indexOf(';')) != -1) 
		{
            lang = lang.substring(0, semi);
        }
        lang = lang.trim();
        int separator = -1;
        if ((separator = lang.indexOf('-')) == -1) 
		{
            separator = lang.indexOf('_');
        }

        Locale loc;
        if (separator == -1) 
		{
            loc = new Locale(lang, "");
        }
		else 
		{
            loc = new Locale(lang.substring(0, separator),
                             lang.substring(separator+1));
        }
        return loc;
    }
}
