package com.wm.validator;

import com.wm.g11n.text.NumberUtils;
import com.wm.g11n.text.gParseException;

import java.text.ParseException;
import java.util.Locale;

public class IntegerValidator extends AbstractValidator {

	public IntegerValidator() 
	{
		super();
	}

	
	/**
	 * Check the input string to make sure it is a valid String representation 
	 * of a number value that can be stored in an Integer primitive.
	 * @param aString the number string to be checked
	 * @return true if the value can be stored in an integer primitive, otherwise false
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
	 * Unlike DoubleValidator, parse errors propagate, type 8 included.
	 */
	public Object makeActualValidType( String aString ) throws ParseException
	{
		return( new Integer( parseValue( aString ) ) );
	}


	/**
	 * This method converts the <VAL>aString</VAL> to a signed 32-bit decimal value.
	 * @param   aString String object to parse.
	 * @return  Value of string <VAL>aString</VAL> in <code>int</code> format.
	 * @exception ParseException
	 * @see java.text.ParseException
	 */
	private int parseValue( String aString ) throws gParseException 
	{

		int y;
    
		// There is no null guard here, so null goes straight to NumberUtils. Uses the JVM default
		// locale, not the shared loc.
		Number n = NumberUtils.parse( aString, Locale.getDefault(), TYPE_INTEGER, true );
    
		if( n == null ) 
			throw new gParseException( gParseException.NULL_VALUE_ERROR, aString, 0 );
    
		// The range check rests on NumberUtils with TYPE_INTEGER. intValue() alone keeps only the
		// low 32 bits of a wider value.
		y = n.intValue();
	
		return( y );
		
	} // parseValue(String)


    public ValidationResults validate( Validatable aValidatable ) 
    {
	
		boolean passedValidation = false;
		
		return( validate( aValidatable.getValueToValidate() ) );

    } // validate(Validatable)


    public ValidationResults validate( Object aValue ) 
    {
	
		// Null fails as the wrong class. An empty string goes to the parser and passes only if the
		// parser reports type 8.
		if( aValue instanceof String ) 
		{
			String s = (String)aValue;
			
			try 
			{
				int b = parseValue( s );
				boolean passedValidation = true;
				return( new ValidationResults( passedValidation, new Integer( b ) ) );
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

} // class IntegerValidator
