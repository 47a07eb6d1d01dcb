package com.wm.formatter;

import java.text.ParseException;
import java.util.Locale;

/**
 * Formatter for characters and strings. A String is returned as is, a Character as a String of
 * that character; any other object, null included, causes a ParseException.
 */
public class UiTextFormatter extends UiFormatter
{
	private UiTextFormatter() {
	}

    public String format(Object o) throws ParseException
    {
        if( o instanceof String )
            return (String)o;
        else if( o instanceof Character )
            return o.toString();
        else
            throw new ParseException("",0);
    }

    /**
     * Get instance of UiTextFormatter.
     */
    static public UiFormatter getInstance(Locale aLocale)
    {
        return new UiTextFormatter();
    }
}
