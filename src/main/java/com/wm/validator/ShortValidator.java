package com.wm.validator;

import com.wm.g11n.text.NumberUtils;
import com.wm.g11n.text.gParseException;

import java.text.ParseException;
import java.util.Locale;

public class ShortValidator extends AbstractValidator {

	public ShortValidator()
	{
		super();
	}
    

	/**
	 * Check the input string to make sure it is a valid String representation 
	 * of a number value that can be stored in a Short primitive.
	 * @param aString the number string to be checked
	 * @return true if the value can be stored in a short primitive, otherwise false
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
		return( new Short( parseValue( aString ) ) );
	}


	/**
	 * This method converts the <VAL>aString</VAL> to a signed 16-bit decimal value.
	 * @param   aString String object to parse.
	 * @return  Value of string <VAL>aString</VAL> in <code>short</code> format.
	 * @exception ParseException
	 * @see java.text.ParseException
	 */
	private short parseValue( String aString ) throws gParseException 
	{

		short y;
    
		// Uses the JVM default locale, not the shared loc.
		Number n = NumberUtils.parse( aString, Locale.getDefault(), TYPE_SHORT, true );
     
		if( n == null ) 
			throw new gParseException( gParseException.NULL_VALUE_ERROR, aString, 0 );
     
		// The range check rests on NumberUtils with TYPE_SHORT. shortValue() alone keeps only the
		// low 16 bits, so 70000 would become 4464.
		y = n.shortValue();
    
		return( y );
    
	} // parseValue(String)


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
				short b = parseValue( s );
				boolean passedValidation = true;
				return( new ValidationResults( passedValidation, new Short( b ) ) );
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


} // class ShortValidator
