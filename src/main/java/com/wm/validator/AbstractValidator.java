package com.wm.validator;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 *  The base class for all validators. This class is the superclass for 
 *  the validators that handle data validation for Strings, Dates, Numbers, etc. 
 */
public abstract class AbstractValidator implements Validator {
	///
	/// VALIDATION ERROR CODE TYPES FOR USE WITH ValidationResults FOR THE FIELD.
	///
	public final static Integer VALIDATION_ERROR_NONE									= new Integer( 0 );
	public final static Integer VALIDATION_ERROR_VALUE_CLASS_WRONG						= new Integer( 1 );
	public final static Integer VALIDATION_ERROR_DATA_OVER_MAX_VALUE					= new Integer( 2 );
	public final static Integer VALIDATION_ERROR_DATA_NOT_CORRECT_TYPE					= new Integer( 3 );
	public final static Integer VALIDATION_ERROR_DATA_NOT_A_NUMBER						= new Integer( 4 );
	public final static Integer VALIDATION_ERROR_ILLEGAL_CHARACTER_SEQUENCE				= new Integer( 5 );
	public final static Integer VALIDATION_ERROR_DATA_NOT_A_DATE						= new Integer( 6 );
	
	///
	/// FIELD TYPES
	///
	public final static int TYPE_BYTE 	 = 101;
	public final static int TYPE_CHARACTER 	 = 102;
	public final static int TYPE_DOUBLE 	 = 103;
	public final static int TYPE_FLOAT 	 = 104;
	public final static int TYPE_INTEGER 	 = 105;
	public final static int TYPE_LONG 	 = 106;
	public final static int TYPE_SHORT 	 = 107;
	public final static int TYPE_DATE 	 = 108;
	public final static int TYPE_STRING 	 = 109;
	public final static int TYPE_TIME 	 = 110;
	public final static int TYPE_DATETIME  = 111;
	public final static int TYPE_BOOLEAN  = 112;

	/**
	 * Static and shared, so setLocale on any validator changes it for all of them. Of the
	 * validators here, only LongValidator parses with it; the others call Locale.getDefault().
	 */
	public static Locale loc = Locale.getDefault();

	private ResourceBundle res;
	
	// textual offset in string from which to start looking for first erroneous character
	private int errorOffset = -1;
	
	///
	/// THE HANDLES FOR THE PARSING CLASSES TO VALIDATE NUMBERS AND INTEGERS.
	///
	protected static NumberFormat _numberFormat		= NumberFormat.getInstance();
	protected static NumberFormat _integerFormat		= NumberFormat.getInstance();

	///
	/// SET UP THE PARSING CLASSES TO BE USED.
	///
	static 
	{
		// With grouping off, parsing stops at a grouping separator: in a locale where ',' groups
		// digits, "1,234" yields 1.
		_numberFormat.setGroupingUsed( false );

		_integerFormat.setGroupingUsed( false );
		// Parsing stops at the decimal separator, so "3.7" yields 3.
		_integerFormat.setParseIntegerOnly( true );
	}


	public Locale getLocale()
	{
		return( loc );
	}

	
	public boolean isNumeric()
	{
		return( false );
	}
	

	/**
	 * Reads the leading number and ignores the rest, so "12abc" yields 12. It throws only when no
	 * number starts the string.
	 */
	public static Number parse( String aString ) throws ParseException
	{
		return( _numberFormat.parse( aString ) );
	}

	
	/**
	 * Writes the shared static loc. A null locale becomes one with empty language and country.
	 */
	public void setLocale( Locale aLocale )
	{
		if( aLocale == null ) 
			aLocale = new Locale( "", "" );

		try
		{
			loc = (Locale)aLocale.clone();
		}
		catch( Exception e ) 
		{
			String l = aLocale.getLanguage();
			String r = aLocale.getCountry();
			String v = aLocale.getVariant();
			loc = new Locale( l, r, v );
		}
	}
	
	
	public abstract ValidationResults validate( Validatable aValidatable );

	public abstract ValidationResults validate( Object aValue );

} // class AbstractValidator
