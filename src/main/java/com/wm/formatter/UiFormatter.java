package com.wm.formatter;

import java.text.ParseException;

/**
 * Base of the display formatters made by FormatFactory: each turns a value of its type into the
 * text shown for its locale.
 */
public abstract class UiFormatter
{
    /**
     * Format the given value to a String.
     *
     * @throws  ParseException if the value is not of a class this formatter handles
     */
    public abstract String format(Object o) throws ParseException;
}
