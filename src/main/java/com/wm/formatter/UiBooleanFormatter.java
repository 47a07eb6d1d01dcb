package com.wm.formatter;

import java.text.ParseException;
import java.util.Locale;

/**
 * Formatter for booleans: a Boolean gives "true" or "false", a String is returned as is; any
 * other object, null included, causes a ParseException.
 */
public class UiBooleanFormatter extends UiFormatter
{
	private UiBooleanFormatter() {
	}

    public String format(Object o) throws ParseException
    {
        if( o instanceof String )
            return (String)o;
        else if( o instanceof Boolean )
            return o.toString();
        else
            throw new ParseException("",0);
    }

    /**
     * Get instance of UiBooleanFormatter.
     */
    static public UiFormatter getInstance(Locale aLocale)
    {
        return new UiBooleanFormatter();
    }
}
