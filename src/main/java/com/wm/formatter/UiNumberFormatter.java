package com.wm.formatter;

import com.wm.g11n.text.NumberUtils;
import com.wm.g11n.text.gParseException;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * Number formatter for Java primitive datatypes.
 * <p>
 * Contains static method to get instance of formatter instances 
 * that formats numbers internally as Java primitive types: byte, short,
 * int, float, double and long.
 * <p>
 * Format method gets object which class must be <i>java.lang.Number</i>
 * or <i>java.lang.String</i>. A String is returned as is; any other
 * object causes a ParseException to be thrown.
 */
public class UiNumberFormatter extends UiFormatter
{

    /**
     * Type of formatter.
     */
    public static final int BYTE = 1;
    public static final int SHORT = 2;
    public static final int INTEGER = 3;
    public static final int LONG = 4;
    public static final int FLOAT = 5;
    public static final int DOUBLE = 6;
    
	/**
	 * Constructor for number formatter.
	 */
	private UiNumberFormatter(int dType, Locale aLocale, int mType) {
        metatype= mType;
        type = dType;
        locale = aLocale;
	}

    // Meta types of formatter
    public static final int BYTE_TYPE       = 1;
    public static final int INTEGER_TYPE    = 2;
    public static final int FLOATING_TYPE   = 3;
    
    /**
     * Format given Number to String.
     *
     * @param   n   Number to format.
     * @return  String representation of number or an empty String if Number is null
     */
    public String format(Number n) throws ParseException
    {
        // Null yields an empty string here, whereas format(Object) rejects null with a
        // ParseException.
        if( n == null ) return "";
        
        
        NumberFormat nf;
        
        nf = NumberFormat.getNumberInstance(locale);
        // Grouping is off, so 1234567 prints as "1234567" and never with thousands separators.
        nf.setGroupingUsed(false);
        if( metatype == BYTE_TYPE )
        {
            return specialByteFormat(n);
        }
        else if(metatype==FLOATING_TYPE)
        {
            // The fallback below prints at least one fraction digit, so 2.0 gives "2.0" rather
            // than "2".
            nf.setMinimumFractionDigits(1);
            // Float and Double go through NumberUtils first. If it throws gParseException, or the
            // Number is another subclass, the NumberFormat fallback is used.
            try {
                if(n instanceof Float)
                    return NumberUtils.formatFloat(((Float) n).floatValue(), locale);
                else if(n instanceof Double)
                    return NumberUtils.formatDouble(((Double) n).doubleValue(), locale);
            } catch(gParseException gpe) { }
            nf.setParseIntegerOnly(false);
            return nf.format(n);
        }
        else
        {
            nf.setMinimumFractionDigits(0);
            nf.setParseIntegerOnly(true);
            nf.setMaximumFractionDigits(0);
            // Fractions are truncated toward zero, so 3.9 prints as "3" and -3.9 as "-3".
            long value = n.longValue();
            return nf.format(value);
        }
    }


    public String format(Object o) throws ParseException
    {
        if( o == null )
            throw new ParseException("",0);
        if( o instanceof String )
            return (String)o;
        else if( o instanceof Number )
            return format( (Number) o );
        else
            throw new ParseException("",0); 
    }

    /**
     * Get instance of UiNumberFormatter.
     *
     * @param   dType   One of the constant formatters:
     *                  <ul>
     *                  <li>BYTE</li>
     *                  <li>SHORT</li>
     *                  <li>INTEGER</li>
     *                  <li>LONG</li>
     *                  <li>FLOAT</li>
     *                  <li>DOUBLE</li>
     *                  </ul>
     * @param   aLocale Locale to use in formatting.
     * @return  UiNumberFormatter instance
     * @throws  IllegalArgumentException is base type parameter is not one of the constants
     */
    static public UiFormatter getInstance(int dType, Locale aLocale)
    {
        int mType;
        switch(dType)
        {
            case BYTE:
                mType = BYTE_TYPE;
                break;
            case SHORT:
            case INTEGER:
            case LONG:
                mType = INTEGER_TYPE;
                break;
            case FLOAT:
            case DOUBLE:
                mType = FLOATING_TYPE;
                break;
            default:
                throw new IllegalArgumentException();
        }
        return new UiNumberFormatter(dType, aLocale, mType);
    }

    /**
     * Prints the low 8 bits as signed hex with at least two digits: 10 gives "0x0A", -1 gives
     * "-0x01", -128 gives "-0x80", and 300, whose low byte is 44, gives "0x2C".
     */
    private String specialByteFormat(Number n)
    {
        StringBuffer hexString = new StringBuffer();
        
        boolean sign = false;
        byte value = n.byteValue();
        
        // Bit 7 set means the byte is negative, so its magnitude is printed and a minus is added
        // in front.
        if( (value & 128) == 128 )
        {
            hexString.append( Integer.toHexString(-value).toUpperCase() );
            sign = true;
        }
        else
            hexString.append( Integer.toHexString(value).toUpperCase() );
            
        // Padding happens before the prefix is inserted, so the zero lands after "0x".
        while( hexString.length() < 2 )
            hexString.insert(0,'0');
                
        hexString.insert(0,"0x"); 
        if( sign )
            hexString.insert(0,'-');
        
        return hexString.toString();
    }

    private int type;
    private int metatype;
    private Locale locale;
}
