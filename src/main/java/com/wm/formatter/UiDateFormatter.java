package com.wm.formatter;

import com.wm.g11n.text.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formatter for date and time.
 *
 * For Date and DateTime objects, the locale's date pattern is used in the
 * default time zone, with a time zone field appended if the pattern has none.
 *
 * For Time object, the pattern HH:mm:ss.SSS z is used.
 *
 */
public class UiDateFormatter extends UiFormatter
{

    /**
     * Type of formatter.
     */
    public static final int DATE = 1;
    public static final int TIME = 2;
    public static final int DATETIME = 3;

	/**
	 * Constructor for DateFormatter.
	 */
	private UiDateFormatter(int dType, Locale aLocale) {
        type = dType;
        locale = aLocale;
	}


    /**
     * Null is an instance of neither type, so it ends in the ParseException like any unsupported
     * object.
     */
    public String format(Object o) throws ParseException
    {
        if( o instanceof Date ) 
            return format((Date) o);
        else if( o instanceof Calendar )
            return format((Calendar) o);
        else
            throw new ParseException("",0); 
    }
    
    /**
     * Format given Calendar object to String.
     *
     */
    public String format(Calendar c) throws ParseException
    {
        // A null Calendar fails here with a NullPointerException, not a ParseException.
        return format(c.getTime());
    }

    /**
     * Format given Date object to String.
     *
     */
    public String format(Date d) throws ParseException
    {
        String     dString;
        
        switch(type)
        {
            // DATE and DATETIME produce identical output.
            case DATE:
            case DATETIME:
                {
                    String pattern = DateUtils.calculateDatePattern( locale, true );
                    TimeZone tz = TimeZone.getDefault();
                    GregorianCalendar cal = new GregorianCalendar( tz,locale);
                    cal.setTime(d);
                    
                    // A zone field is appended without a separator when the pattern has neither
                    // 'z' nor 'Z', so "dd.MM.yyyy" becomes "dd.MM.yyyyz".
                    if( pattern.indexOf('z') == -1 && pattern.indexOf('Z') == -1 )
                        pattern += "z";
                    SimpleDateFormat sdf = new SimpleDateFormat(pattern, locale);
                    // Calendar and formatter both use the default zone, so the printed zone name
                    // matches the printed time.
                    sdf.setTimeZone(tz);
                    dString = sdf.format(cal.getTime());
                }
                break;
            case TIME:
                {
                    dString = DateUtils.getLocalizedStringUsingPattern( d, locale, "HH:mm:ss.SSS z" );
                }
                break;
            case 99:
                {
                    dString = DateUtils.getStringFromDate(d,locale);
                }
                break;
            default:
                throw new ParseException("",0);
        }
        return dString;
    }

    /**
     * Get an instance of UiFormatter.
     *
     * @return UiDateFormatter instance.
     * @throws IllegalArgumentException is thrown if given type is not DATE, TIME or DATETIME.
     */
    public static UiFormatter getInstance(int dType, Locale aLocale) 
    {
        // Only these three constants are accepted and the constructor is private, so type is
        // always DATE, TIME or DATETIME.
        switch(dType)
        {
            case DATE:
            case TIME:
            case DATETIME:
                return new UiDateFormatter(dType,  aLocale);
            default:
                throw new IllegalArgumentException();
        }
    }

    private int type;
    private Locale locale;

}
