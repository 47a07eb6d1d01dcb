package com.wm.validator;

import com.wm.g11n.text.NumberUtils;
import com.wm.g11n.text.gParseException;

import java.text.ParseException;
import java.util.Locale;

public class FloatValidator extends AbstractValidator {

	/**  
	 * Constructor.
	 */
	public FloatValidator() 
	{
		super();
	}
	

	/**
	 * Check the input string to make sure it is a valid String representation of a 
	 * number value that can be stored in a Float primitive.
	 * @param aString the number string to be checked
	 * @return true if the value can be stored in a float primitive, otherwise false
	 */
	public boolean checkMaxValue( String aString )
	{
    
		// Null and empty count as in range. Unlike DoubleValidator, any parse failure returns
		// false, type 8 included.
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
		catch( ParseException e ) 
		{
			return( false );
		}
	}

	
	public boolean isNumeric() 
	{
		return( true );
	}
	

	/**
	 * Never throws: a failed parse returns null.
	 */
	public Object makeActualValidType( String aString ) throws ParseException
	{
		try 
		{
			return( new Float( parseValue( aString ) ) );
		}
		catch( gParseException e )
		{
			return( null );
		}
	}


	private float parseValue( String aString ) throws gParseException 
	{
		
		if( aString == null )
 			throw new gParseException( gParseException.NULL_VALUE_ERROR, aString, 0 );
 		
 		try 
 		{
	 		// Uses the JVM default locale, not the shared loc.
	 		Number n = NumberUtils.parse( aString, Locale.getDefault(), TYPE_FLOAT, false );
	     
	 		if( n == null ) 
	 			throw new gParseException( gParseException.NULL_VALUE_ERROR, aString, 0 );
	 
	 		// floatValue() may round a wider value.
	 		return( n.floatValue() );
 		}
 		catch( gParseException p ) 
 		{
 			// reform exception to look like it came from this class
 			throw new gParseException( p.getErrorType(), aString, p.getErrorOffset() );
 		}
		
	} // parseValue(String)


    public ValidationResults validate( Validatable aValidatable ) 
    {

		boolean passedValidation = false;
		
		return( validate( aValidatable.getValueToValidate() ) );

    } // validate(Validatable)


    public ValidationResults validate( Object aValue ) 
    {
	
		// Null is not a String, so it fails as the wrong class. The empty string passes with null
		// before any parsing.
		if( aValue instanceof String ) 
		{

			String s = (String)aValue;

			if( s.length() == 0 ) 
				return( new ValidationResults( true, null ) );

			try 
			{
				float b = parseValue( s );
				boolean passedValidation = true;
				return( new ValidationResults( passedValidation, new Float( b ) ) );
			}
 			catch( gParseException pe ) 
 			{
 				// Type 8, raised for null or when no number is found, passes as an empty value.
 				if( pe.getErrorType() == 8 ) 
 					return( new ValidationResults( true, null, VALIDATION_ERROR_NONE ) );
 				else
 					return( new ValidationResults( false, aValue, VALIDATION_ERROR_DATA_NOT_A_NUMBER ) );
 			}
 			
		}
		else 
		{
			boolean passedValidation = false;
			return( new ValidationResults( passedValidation, aValue, VALIDATION_ERROR_VALUE_CLASS_WRONG ) );
		}

    } // validate(Object)

} // class FloatValidator
