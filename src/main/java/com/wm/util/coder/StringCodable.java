package com.wm.util.coder;

/**
 * This interface provides an API for coding and decoding String Objects.
 */

public interface StringCodable
{

	//--------------------------------------------------------------------------
	// Methods
	//--------------------------------------------------------------------------
	/**
	 * Return a String object.
	 * @return a String object.
	 */	
	public String getValue();

	/**
	 * Set a String object.
	 * @param StringValue A String Object.
	 */	
	public void setValue(String StringValue);

}
