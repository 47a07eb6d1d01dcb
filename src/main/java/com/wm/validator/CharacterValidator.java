/*
 * Validates text that must stand for one character and yields a Character. String input is
 * unescaped and normalized by ascii2native, then accepted only if it holds one code unit or one
 * high-low surrogate pair; Character objects pass unchanged. validate(Validatable) is inherited
 * from StringValidator and dispatches to this class's validate(Object), so both entry points reach
 * validateString for String input.
 */
package com.wm.validator;

import com.wm.g11n.util.RangedNormalizer;
import com.wm.g11n.util.encodingUtils;

import java.io.IOException;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

public class CharacterValidator extends StringValidator 
{

	/**
	 * Convert an ASCII string containing escaped Unicode code units 
 	 * back to a String containing Unicode characters in the native code set.
	 * @param input the escaped ASCII String
	 * @return the native String
	 * @exception java.io.IOException
	 * @see java.io.IOException
	 */
	public static String ascii2native( String input ) throws IOException 
	{
		
		input = encodingUtils.ascii2native( input );

		RangedNormalizer rn = new RangedNormalizer();
		// Unescaped text is normalized in mode 1; if normalization throws, the unnormalized text
		// is returned instead of failing.
		rn.setMode( 1 );
		String tmp;
		try
		{
			tmp = rn.normalize( input );
		}
		catch( Exception e ) 
		{
			tmp = input;
		}
		return( tmp );

	} // ascii2native(String)
	
	
	public static String native2ascii( String input )
	{
		return( encodingUtils.native2ascii( input ) );	
	}

	
	private boolean validSurrogateString( String aString )
	{

		// Null and single-unit text return true so callers need not special-case them; three or
		// more units always fail.
		if( aString == null ) 
			return( true );
		
		if( aString.length() < 2 )
			return( true );
		
		if( aString.length() > 2 ) 
			return( false );
		
		int x = (int)aString.charAt( 0 );
		int y = (int)aString.charAt( 1 );
		
		// Exactly two units pass only as a high surrogate followed by a low one, e.g. U+D83D then
		// U+DE00; two ordinary letters such as "ab" fail.
		if( (x >= 0xd800 && x < 0xdc00) && (y >= 0xdc00 && y < 0xe000) )
			return( true );
		else
			return( false );
			
	}

	
    public ValidationResults validate( Object aValue ) 
    {

		if( aValue instanceof String ) 
		{
			return( validateString( (String)aValue ) );
		}
		else if( aValue instanceof Character )
		{
			return( new ValidationResults( true, aValue ) );
		}

		boolean passedValidation = false;
		return( new ValidationResults( passedValidation, aValue, VALIDATION_ERROR_VALUE_CLASS_WRONG ) );

    } // validate(Object)


    public ValidationResults validateString( String aValidatableString ) 
    {

		boolean passedValidation = false;
		
		try
		{
			aValidatableString = ascii2native( aValidatableString );			
		}
		catch( IOException ioe ) 
		{
			return( new ValidationResults( false, aValidatableString, VALIDATION_ERROR_ILLEGAL_CHARACTER_SEQUENCE ) );
		}
		
		// Null or empty text after conversion passes with no value.
		if( (aValidatableString == null) || (aValidatableString.length() == 0) )
			return( new ValidationResults( true, null, VALIDATION_ERROR_NONE ) );

		if( aValidatableString.length() == 1 ) 
		{
			StringCharacterIterator sci = new StringCharacterIterator( aValidatableString );
			char first = sci.first();			
			Character aCharacter;
			if( first != CharacterIterator.DONE )
				aCharacter = new Character( first );
			else 
				aCharacter = null;
			return( new ValidationResults( true, aCharacter ) );
		}
		else 
		{
			if( validSurrogateString( aValidatableString ) ) 
			{
				// For a surrogate pair the returned Character holds only the first unit, the high
				// surrogate.
				StringCharacterIterator sci = new StringCharacterIterator( aValidatableString );
				char first = sci.first();
				Character aCharacter;
				if( first != CharacterIterator.DONE )
					aCharacter = new Character( first );
				else 
					aCharacter = null;
				return( new ValidationResults( true, aCharacter ) );
			}
			else 
			{	
				return( new ValidationResults( false, aValidatableString, VALIDATION_ERROR_DATA_NOT_CORRECT_TYPE ) );		
			}
			
		}
		
    } // validateString(String)

    
} // class CharacterValidator
