/*
 * Turns a String into a Byte for the validator framework, accepting several radix prefixes and a
 * sign at either end. validate(Object) and makeActualValidType both go through parseValue, which
 * reports unreadable or out-of-range text as a ParseException; validate turns that into a failed
 * ValidationResults, while makeActualValidType rethrows it with offset 2.
 */
package com.wm.validator;

import java.text.ParseException;
import java.util.Locale;

public class ByteValidator extends AbstractValidator 
{
	private static final int HEX = 1;
	private static final int OCTAL = 2;
	private static final int DECIMAL = 3;
	
	/**  
	 * Constructor.
	 */
	public ByteValidator() 
	{
		
		this( Locale.getDefault() );
	
	}

  
    /**
     * Constructor.
     * @param aLocale not used
     */
    public ByteValidator( Locale aLocale ) 
    {
	
	}
    

	/**
	 * Check the input string to make sure it is a valid String representation of a 
	 * number value that can be stored in a Byte primitive.
	 * @param aString the number string to be checked
	 * @return true if the value can be stored in a byte primitive, otherwise false
	 */
	public boolean checkMaxValue( String aString )
	{
	
    	try
    	{
    		parseValue( aString );
    		return( true );
    	}
    	catch( ParseException e ) 
    	{
    		return( false );
    	}
    	
	}

	
    public boolean isNumeric() 
    {

    	return( true );
    	
    }
    

	public Object makeActualValidType( String aString ) throws ParseException
	{
		
    	try 
    	{
    		if( aString == null || aString.length() == 0 )
    			return( null );
    		
    		byte theNumberRequested = parseValue( aString );
    		return( new Byte( theNumberRequested ) );
    	}
    	catch( ParseException e )
    	{
			throw new ParseException( aString, 2 );
		}
    	
	}


	private byte parseValue( String aString ) throws ParseException 
	{

		Integer b;
		int bv;
		byte bx;
		
		int sign = 0;
		
		try 
		{
			
			// check for the sign
    		int pos = aString.indexOf( '-' );
    		// A minus at the start or at the end makes the value negative, so "-7F" and "7F-" both
    		// give -127; any other string is treated as positive.
    		if( pos == 0 ) 
    		{
    			sign = -1;
    			aString = aString.substring( 1 );
    		}
    		else if( pos == (aString.length() - 1) ) 
    		{ 
    			aString = aString.substring( 0, aString.length() - 1 );
    			sign = -1;
    		}
    		else
    			sign = 1;
    		
			// "0x" selects hexadecimal; a leading slash or backslash then selects "x" for
			// hexadecimal, "o" for octal (so "/o17" gives 15), or otherwise decimal (so "/12"
			// gives 12).
			if( (aString.indexOf( '0' ) == 0) && (aString.indexOf( 'x' ) == 1) )
				b = Integer.valueOf( aString.substring( 2 ), 16 );
			else if( (aString.indexOf( '/' ) == 0) || (aString.indexOf( '\\' ) == 0) )
			{
				if( aString.indexOf( 'x' ) == 1 )
					b = Integer.valueOf( aString.substring( 2 ), 16 );
				else if( aString.indexOf( 'o' ) == 1 )
					b = Integer.valueOf( aString.substring( 2 ), 8 );
				else
					b = Integer.valueOf( aString.substring( 1 ) );
			}
			else 
			{
				// Text without a prefix is read in base 16, so "10" yields 16, not ten.
				b = Integer.valueOf( aString, 16 );
			}
			
			bv = b.intValue();
			bv = (bv * sign);
			// The sign is applied before the range check, so "80" (128) is rejected with offset 3
			// while "-80" (-128) fits.
			if( bv >= Byte.MIN_VALUE && bv <= Byte.MAX_VALUE ) 
			{
				bx = (byte)bv;
			}
			else
				throw (new ParseException( aString, 3 ) );
			
		}
		catch( NumberFormatException e ) 
		{
			// Integer.valueOf failures, such as a bare "-" that leaves no digits, become offset 2;
			// the out-of-range exception above is not caught here and keeps offset 3.
			throw new ParseException( aString, 2 );
		}

		return( bx );
		
	} // parseValue(String)


    public ValidationResults validate( Validatable aValidatable ) 
    {
	
		boolean passedValidation = false;
		
		return( validate( aValidatable.getValueToValidate() ) );

    } // validate(Validatable)


    public ValidationResults validate( Object aValue ) 
    {
	
		if( aValue == null ) 
			return( new ValidationResults( true, null, VALIDATION_ERROR_NONE ) );
	
		if( aValue instanceof String ) 
		{
			String s = (String)aValue;

			// Empty text passes with no value before parseValue is reached.
			if( s.length() == 0 ) 
				return( new ValidationResults( true, null ) );
	
			try 
			{
				byte b = parseValue( s );			
				boolean passedValidation = true;
				return( new ValidationResults( passedValidation, new Byte( b ) ) );
			}
			catch( ParseException e  ) 
			{
				return( new ValidationResults( false, aValue, VALIDATION_ERROR_DATA_NOT_A_NUMBER ) );
			}
	  }
	  
	  boolean passedValidation = false;	  
	  return( new ValidationResults( passedValidation, aValue, VALIDATION_ERROR_VALUE_CLASS_WRONG ) );

    } // validate(Object)
	
} // class ByteValidator
