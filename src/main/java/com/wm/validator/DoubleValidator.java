package com.wm.validator;

import com.wm.g11n.text.NumberUtils;
import com.wm.g11n.text.gParseException;

import java.text.ParseException;
import java.util.Locale;

public class DoubleValidator extends AbstractValidator {

	/** 
	 * Constructor.
	 */
	public DoubleValidator() 
	{
	
		super();
		
	}
    

	/**
	 * Check the input string to make sure it is a valid String representation of a 
	 * number value that can be stored in a Double primitive.
	 * @param aString the number string to be checked
	 * @return true if the value can be stored in a double primitive, otherwise false
	 */
	public boolean checkMaxValue( String aString )
	{

		// Null, empty and error type 8 all count as in range. This matches validate, which passes
		// type 8 with a null value.
		try 
		{
			if( aString != null && aString.length() != 0 ) 
			{
				parseValue( aString );
				return( true );
			}
			else
				return( true );
		}
		catch( gParseException pe ) 
		{
			if( pe.getErrorType() == 8 )
				return( true );
			else 
				return( false );
		}
    
	}

	
	public boolean isNumeric() 
	{
		return( true );	
	}
    

	/**
	 * Never throws: every parse failure returns null, so the caller sees no error.
	 */
	public Object makeActualValidType( String aString ) throws ParseException
	{
		try 
		{
			return( new Double( parseValue( aString ) ) );
		}
		catch( gParseException e )
		{
			return( null );
		}
	}


	/**
	 * This method converts the <VAL>aString</VAL> to a double (64-bit) floating point value.
	 * @param   aString String object to parse.
	 * @return  Value of string <VAL>aString</VAL> in <code>double</code> format.
	 * @exception gParseException
	 * @see com.wm.g11n.text.gParseException
	 * @see java.text.ParseException
	 */
	public double parseValue( String aString ) throws gParseException 
	{
    
		// Null raises type 8, the same type used when NumberUtils yields no number, so both are
		// treated as an empty value.
		if( aString == null )
			throw new gParseException( gParseException.NULL_VALUE_ERROR, aString, 0 );

		Number n = null;
		
		try 
		{
			// Uses the JVM default locale, not the shared loc.
			n = NumberUtils.parse( aString, Locale.getDefault(), null, null, TYPE_DOUBLE, false );
     
			if( n == null ) 
				throw new gParseException( gParseException.NULL_VALUE_ERROR, aString, 0 );

			return( n.doubleValue() );
		}
		catch( gParseException gPE ) 
		{
			// rethrow with the error type and offset against the string passed in
			throw new gParseException( gPE.getErrorType(), aString, gPE.getErrorOffset() );			
		}
    
	} // parseValue(String)


    public ValidationResults validate( Validatable aValidatable ) 
    {

		boolean passedValidation = false;
		
		return( validate( aValidatable.getValueToValidate() ) );

    } // validate(Validatable)


    public ValidationResults validate( Object aValue ) 
    {
    
    	// Null passes with a null value. An empty string goes to the parser.
    	if( aValue == null ) 
    		return( new ValidationResults( true, null ) );
    	
    	if( aValue instanceof String ) 
		{
			String s = (String)aValue;
			
			try 
			{
				return( new ValidationResults( true, new Double( parseValue( s ) ) ) );
			}
			catch( gParseException pe ) 
			{
				if( pe.getErrorType() == 8 ) 
					return( new ValidationResults( true, null ) );
				else
					return( new ValidationResults( false, aValue, VALIDATION_ERROR_DATA_NOT_A_NUMBER ) );
			}
			
		}
		else 
		{
			boolean passedValidation = false;
			return( new ValidationResults( passedValidation, aValue, VALIDATION_ERROR_VALUE_CLASS_WRONG ) );
		}

	}

} // class DoubleValidator
