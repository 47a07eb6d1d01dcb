package com.wm.validator;

import com.wm.g11n.text.NumberUtils;
import com.wm.g11n.text.gParseException;

import java.text.ParseException;

public class LongValidator extends AbstractValidator {

	public LongValidator() 
	{
		super();
	}
	

	/**
	 * Check the input string to make sure it is a valid String representation 
	 * of a number value that can be stored in a Long primitive.
	 * @param aString the number string to be checked
	 * @return true if the value can be stored in a long primitive, otherwise false
	 */
	public boolean checkMaxValue( String aString )
	{
    	
    	// Type 8 counts as in range, so empty input is not reported as over the maximum.
    	try
    	{
    		parseValue( aString );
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
	 * Parse errors propagate, type 8 included.
	 */
	public Object makeActualValidType( String aString ) throws ParseException
	{
  		return( new Long( parseValue( aString ) ) );
	}


	/**
	 * This method converts the <VAL>aString</VAL> to a signed 64-bit decimal value.
	 * @param   aString String object to parse.
	 * @return  Value of string <VAL>aString</VAL> in <code>long</code> format.
	 * @exception ParseException
	 * @see java.text.ParseException
	 */
	private long parseValue( String aString ) throws gParseException 
	{
		// Unlike the other numeric validators here, this parses with the shared static loc, so
		// setLocale on any validator changes how this one reads numbers.
		Number n = NumberUtils.parse( aString, loc, TYPE_LONG, true );
     
		if( n == null ) 
			throw new gParseException( gParseException.NULL_VALUE_ERROR, aString, 0 );
     
		return( n.longValue() );    
	}


    public ValidationResults validate( Validatable aValidatable ) 
    {
		
    	boolean passedValidation = false;
		return( validate( aValidatable.getValueToValidate() ) );
	
    } // validate(Validatable)


    public ValidationResults validate( Object aValue ) 
    {
	
		// Null fails as the wrong class. Type 8 from the parser passes with a null value.
		if( aValue instanceof String ) 
		{
			String s = (String)aValue;
		
			try 
			{
				long b = parseValue( s );
				boolean passedValidation = true;
				return( new ValidationResults( passedValidation, new Long( b ) ) );
			}
			catch( gParseException pe ) 
			{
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

} // class LongValidator
