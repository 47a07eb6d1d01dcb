/*
 * Abstract base for numeric validators built on StringValidator: validateString checks text in
 * three stages, each with its own error code, and subclasses supply the range check and the
 * conversion to their number type.
 */
package com.wm.validator;

import java.text.ParseException;

public abstract class NumericStringValidator extends StringValidator {

    public abstract boolean checkMaxValue( String aString );

    public boolean isNumeric() 
    {	
    	return( true );	
    }
    

    public abstract Object makeActualValidType( String aString ) throws ParseException;

  
    public ValidationResults validateString( String aValidatableString ) 
    {
	
		if( (aValidatableString == null) || (aValidatableString.length() == 0) )
			return( new ValidationResults( true, null, VALIDATION_ERROR_NONE ) );
	
		Object theNumber;

		boolean passedValidation = false;
		try 
		{
			// The shared NumberFormat reads only a leading number, so "12abc" gets past this
			// stage; its result is discarded.
			parse( aValidatableString );   
		}
		catch( ParseException e ) 
		{
			return( new ValidationResults( false, aValidatableString, VALIDATION_ERROR_DATA_NOT_A_NUMBER ) );
		}

		if( !checkMaxValue( aValidatableString ) )
			return( new ValidationResults( false, aValidatableString, VALIDATION_ERROR_DATA_OVER_MAX_VALUE ) );
	
		try 
		{
			// Reached only after the range check, so a ParseException here reports a conversion
			// failure rather than an overflow.
			theNumber = makeActualValidType( aValidatableString );
			return( new ValidationResults( true, theNumber, VALIDATION_ERROR_NONE ) );
		}
		catch( ParseException e ) 
		{
			return( new ValidationResults( false, aValidatableString, VALIDATION_ERROR_DATA_NOT_CORRECT_TYPE ) );
		}
		
    } // validateString(String)

} // class NumericStringValidator
