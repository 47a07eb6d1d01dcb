package com.wm.g11n.text;

import java.text.ParseException;

/**
 * This exception is thrown when an attempt to format or parse
 * an invalid value.
 *
 * @see java.text.Format
 * @see java.text.ParseException
 *
 */
public class gParseException extends ParseException
{

	/**
	 * ParseException Error types
	 */
	private int errorType;
	
	/** A genericized parse error */
	public static final int ILLEGAL_CHARACTER = 1;
	
	/** Decimal separator error */
	public static final int DECIMAL_SEPARATOR_ERROR = 2;
	
	/** Group separator error */
	public static final int GROUP_SEPARATOR_ERROR = 3;
	
	/** Sign error */
	public static final int SIGN_ERROR = 4;
	
	/** Exponent error */
	public static final int EXPONENT_ERROR = 5;
	
	/** Value out of range */
	public static final int VALUE_OUT_OF_RANGE_ERROR = 6;
	
	/** Malformed integer */
	public static final int ILLEGAL_INTEGER_ERROR = 7;
	
	/** Null value */
	public static final int NULL_VALUE_ERROR = 8;
	
	/** Date separator error */
	public static final int DATE_SEPARATOR_ERROR = 9;
	
	/** Date value error */
	public static final int DATE_VALUE_ERROR = 10;
	
	/** Surrogate error */
	public static final int SURROGATE_ERROR = 11;

	/** Highest regular error type */
	protected static final int MAX_ERROR_VALUE = 11;
	
	/** Internal error */
	public static final int INTERNAL_ERROR = 100;
	
	/** Unknown error */
	public static final int UNKNOWN_ERROR = -1;

	/**
	 *  Creates a ParseException with the specified message and offset. 
     * 
     * @param type exception type 
     * @param s the detail message is saved for later retrieval by the Throwable.getMessage() method.
     * @param errorOffset the position in the string where the parse error occured is saved for later retrieval by the getErrorOffset() method.
	 */
	public gParseException(int type, String s, int errorOffset)
	{
		super(s, errorOffset);
		// Types 1 to MAX_ERROR_VALUE are kept as given, and so are UNKNOWN_ERROR and
		// INTERNAL_ERROR. Every other value, including 0, becomes UNKNOWN_ERROR.
		if (type > 0 && type <= MAX_ERROR_VALUE)
			errorType = type;
		else
			{
			if (type != UNKNOWN_ERROR && type != INTERNAL_ERROR)
				errorType = UNKNOWN_ERROR;
			else
				errorType = type;
			}
	}


	/**
	 *  Get error type
	 */
	public int getErrorType()
	{
		// Always 1 to 11, -1 or 100, because the constructor maps every other value to -1.
		return errorType;
	}

}
