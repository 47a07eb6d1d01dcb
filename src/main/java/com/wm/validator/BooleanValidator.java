/*
 * Maps a value to a Boolean for the validator framework: validate(Validatable) unwraps the value
 * for validate(Object), which passes null and every String and rejects other classes.
 */
package com.wm.validator;

import java.util.Locale;

public class BooleanValidator extends AbstractValidator {

    /**
     * Constructor.
     */
    public BooleanValidator() 
    {
	
    	this( Locale.getDefault() );
    	
    }

    
    /**
     * Constructor.
     * @param aLocale not used
     */
    public BooleanValidator( Locale aLocale ) 
    {		
	
    }
    

    /**
     * Return the indication that this is not numeric.
     * @return false
     */
    public boolean isNumeric() 
    {
	
    	return( false );
    	
    }
    

    public ValidationResults validate( Validatable aValidatable ) 
    {
      
		return( validate( aValidatable.getValueToValidate() ) );
		
    } // validate(Validatable)

    
    public ValidationResults validate( Object aValue ) 
    {
   
    	if( aValue == null ) 
			return( new ValidationResults( true, new Boolean( false ) ) );
		
		if( aValue instanceof String ) 
		{
			String s = (String)aValue;

			// Only "true" in any letter case gives TRUE; empty text, "yes", "1" and all other text
			// give FALSE yet still pass.
			if( s == null || s.length() == 0 ) 
				return( new ValidationResults( true, new Boolean( false ) ) );
			else if( s.equalsIgnoreCase("true") )
				return( new ValidationResults( true, new Boolean( true ) ) );
			else
				return( new ValidationResults( true, new Boolean( false ) ) );
			
		}
		else 
		{   
			// Non-String input fails with a null value and the wrong-type code.
			return( new ValidationResults( false, null, VALIDATION_ERROR_DATA_NOT_CORRECT_TYPE ) );
		}

    } // validate(Object)

    
} // class BooleanValidator
