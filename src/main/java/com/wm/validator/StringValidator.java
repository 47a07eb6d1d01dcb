/*
 * Accepts any String, converting escaped code units back to native characters, and rejects every
 * other class, null included. validate(Validatable) and validateString both hand their value to
 * validate(Object), so a subclass that overrides only validate(Object) takes over all three entry
 * points.
 */
package com.wm.validator;

import com.wm.g11n.util.encodingUtils;

import java.io.IOException;

public class StringValidator extends AbstractValidator {

	public static String ascii2native( String input ) throws IOException 
	{
		
		return( encodingUtils.ascii2native( input ) );
	
	}

  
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
				// The converted text, not the input, becomes the result value; a conversion
				// IOException fails with the original input.
				String aString = ascii2native( (String)aValue );

				return( new ValidationResults( true, aString, VALIDATION_ERROR_NONE ) );
			} 
			catch( IOException ioe ) 
			{
				boolean passedValidation = false;
				return( new ValidationResults( passedValidation, aValue, VALIDATION_ERROR_ILLEGAL_CHARACTER_SEQUENCE ) );
			}
			
		}

		boolean passedValidation = false;
		// Non-String values fail with the value itself echoed back.
		return( new ValidationResults( passedValidation, aValue, VALIDATION_ERROR_VALUE_CLASS_WRONG ) );

    } // validate(Object)

	
    public ValidationResults validateString( String aValidatableString ) 
    {	
	
    	boolean passedValidation = false;
		
    	Object resultsValue = (Object)aValidatableString;
    	return( validate( resultsValue ) );

    } // validateString(String)
    
} // class StringValidator
