/*
 * Holds a string value exactly as given and reports type code 0.
 */
package com.wm.lang.schema.datatypev2.cv;

import com.wm.lang.ns.NSException;

public class VString extends CanonicalValue 
{
	
	String _value = null;

	public boolean equals(CanonicalValue cValue) 
	{
		if (cValue == null || _value == null)
			return false;
		
		// Compares against the other value's toString, so a canonical value of any type with the
		// same text is equal.
		if (_value.equals(cValue.toString()))
			return true;
		else
			return false;
	}

	public int getType() 
	{
		return 0;
	}

	public void setCanonicalValue(String lexRep) throws NSException 
	{
		_value = lexRep;
	}
	
	public int size() 
	{
        // Length in chars; -1 when no value is set.
        if (_value != null) 
            return _value.length();
        else
        	return -1;
	}
	
	public String toString() 
	{
		return _value;
	}
	
}
