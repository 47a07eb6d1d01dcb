/*
 * Maps the integer FORMAT_TYPE codes to concrete UiFormatter objects, choosing the number, text,
 * date or boolean formatter and its subtype for a requested locale. The static
 * getFormatterInstance overloads do all the work. The one-argument overload fills in the default
 * locale and delegates to the two-argument one. The singleton returned by getInstance is created
 * once at class load, and neither lookup method uses it.
 */
package com.wm.formatter;

import java.util.Locale;

/**
 * Factory that creates UiFormatter instances for the format type constants.
 */
public class FormatFactory
{
    /**
     * Format types accepted by getFormatterInstance.
     */
    public static final int FORMAT_TYPE_UNKNOWN = -1;
    /**
     * Codes run from 101 to 112. FORMAT_TYPE_UNKNOWN and any value outside this set reach the
     * default branch and throw.
     */
    public static final int FORMAT_TYPE_BYTE = 101;
    public static final int FORMAT_TYPE_CHARACTER = 102;
    public static final int FORMAT_TYPE_DOUBLE = 103;
    public static final int FORMAT_TYPE_FLOAT = 104;
    public static final int FORMAT_TYPE_INTEGER = 105;
    public static final int FORMAT_TYPE_LONG = 106;
    public static final int FORMAT_TYPE_SHORT = 107;
    public static final int FORMAT_TYPE_DATE = 108;
    public static final int FORMAT_TYPE_STRING = 109;
    public static final int FORMAT_TYPE_TIME = 110;
    public static final int FORMAT_TYPE_DATETIME = 111;
    public static final int FORMAT_TYPE_BOOLEAN = 112;

	/**
	 * FormatFactory constructor.
	 */
	private FormatFactory() {
	}

    /**
     * Get the singleton instance of FormatFactory.
     *
     * @return  FormatFactory instance
     */
    public static FormatFactory getInstance()
    {
        // The field is set by its static initializer when the class loads, so callers get the same
        // non-null object each time.
        return _formatFactory;
    }
    
    /**
     * Get the instance for UiFormatter using the default locale. 
     *
     * @return  UiFormatter instance
     */
    static public UiFormatter getFormatterInstance(int formatType) throws Exception
    {
        // The default locale is read on every call, so a later Locale.setDefault change affects
        // formatters created after it.
        return getFormatterInstance(formatType, Locale.getDefault());
    }
    
    /**
     * Get the instance for UiFormatter using given locale. 
     *
     * @return  UiFormatter instance
     */    
    static public UiFormatter getFormatterInstance(int formatType, Locale loc) throws Exception
    {
        // Each call builds a new formatter through the target class's own getInstance. The subtype
        // codes passed on differ from the factory codes: for example, FORMAT_TYPE_DOUBLE (103)
        // becomes UiNumberFormatter.DOUBLE (6).
        switch( formatType )
        {
            case FORMAT_TYPE_BYTE:
                {
                    return UiNumberFormatter.getInstance( UiNumberFormatter.BYTE, loc);
                }
            // Characters and strings share the same text formatter; nothing here treats a single
            // character specially.
            case FORMAT_TYPE_CHARACTER:
            case FORMAT_TYPE_STRING:
                {
                    return UiTextFormatter.getInstance(loc);
                }
            case FORMAT_TYPE_DOUBLE:
                {
                    return UiNumberFormatter.getInstance( UiNumberFormatter.DOUBLE, loc);
                }
            case FORMAT_TYPE_FLOAT:
                {
                    return UiNumberFormatter.getInstance( UiNumberFormatter.FLOAT, loc);
                }
            case FORMAT_TYPE_INTEGER:
                {
                    return UiNumberFormatter.getInstance( UiNumberFormatter.INTEGER, loc);
                }
            case FORMAT_TYPE_LONG:
                {
                    return UiNumberFormatter.getInstance( UiNumberFormatter.LONG, loc);
                }
            case FORMAT_TYPE_SHORT:
                {
                    return UiNumberFormatter.getInstance( UiNumberFormatter.SHORT, loc);
                }
            case FORMAT_TYPE_DATE:
                {
                    return UiDateFormatter.getInstance( UiDateFormatter.DATE, loc);
                }
            case FORMAT_TYPE_TIME:
                {
                    return UiDateFormatter.getInstance( UiDateFormatter.TIME, loc);
                }
            case FORMAT_TYPE_DATETIME:
                {
                    return UiDateFormatter.getInstance( UiDateFormatter.DATETIME, loc);
                }
            case FORMAT_TYPE_BOOLEAN:
                {
                    return UiBooleanFormatter.getInstance( loc );
                }
            // FORMAT_TYPE_UNKNOWN (-1) lands here too, so it is rejected like any unlisted code.
            default:
                break;
        } 
        // A bare Exception with no message is thrown, so callers can only catch Exception to
        // detect an unsupported type.
        throw new Exception(); 
    }
    
    // Private attributes
	private static FormatFactory _formatFactory	= new FormatFactory();

}
