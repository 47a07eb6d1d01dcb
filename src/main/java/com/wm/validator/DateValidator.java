/*
 * Validates dates: String input is unescaped by the inherited ascii2native and parsed as a
 * date-time in the default locale, while Date objects pass unchanged and any other class, null
 * included, fails. validateString and validate(Validatable) both funnel into validate(Object).
 */
package com.wm.validator;

import com.wm.g11n.text.DateUtils;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

public class DateValidator extends StringValidator {


    public ValidationResults validate( Validatable aValidatable ) 
    {
	
		boolean passedValidation = false;
		
		Object resultsValue = aValidatable.getValueToValidate();
		return( validate( resultsValue ) );
	
    } // validate(Validatable)


    public ValidationResults validate( Object aValue ) 
    {	
	
    	if( aValue instanceof String )
		{		
    		try
    		{
    			String aString = ascii2native( (String)aValue );
  
    			// Empty text after unescaping passes with no date.
    			if( aString.length() == 0 ) 
    				return( new ValidationResults( true, null ) );
    		  
    			try 
    			{
    				// A null result from DateUtils is handled like a ParseException: both fail
    				// with the converted text as the value.
    				Date d = DateUtils.getDateTimeFromString( aString, Locale.getDefault() );
    				if( d != null ) 
    					return( new ValidationResults( true, d, VALIDATION_ERROR_NONE ) );
    				else
    					return( new ValidationResults( false, aString, VALIDATION_ERROR_DATA_NOT_A_DATE ) );
    			}
    			catch( ParseException pe ) 
    			{
    				return( new ValidationResults( false, aString, VALIDATION_ERROR_DATA_NOT_A_DATE ) );
    			}
    			
    		} 
    		catch( IOException ioe ) 
    		{
    			// Unescaping failures report the original input rather than the converted text.
    			return( new ValidationResults( false, aValue, VALIDATION_ERROR_ILLEGAL_CHARACTER_SEQUENCE ) );
    		}
    		
		}
		else if( aValue instanceof Date )
		{
			return( new ValidationResults( true, aValue, VALIDATION_ERROR_NONE ) );
		}

		boolean passedValidation = false;
		return( new ValidationResults( passedValidation, aValue, VALIDATION_ERROR_VALUE_CLASS_WRONG ) );

    } // validate(Object)


    public ValidationResults validateString( String aValidatableString ) 
    {
	
		boolean passedValidation = false;		
		Object resultsValue = (Object)aValidatableString;
		return( validate( resultsValue ) );
	
    } // validateString(String)
    
} // class DateValidator
