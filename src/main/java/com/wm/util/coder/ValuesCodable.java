package com.wm.util.coder;

import com.wm.util.Values;

/**
 * This interface provides an API for coding and decoding Values Objects.
 */

public interface ValuesCodable
{

	//--------------------------------------------------------------------------
	// Methods
	//--------------------------------------------------------------------------
	/**
	 * Return a Values object.
	 * @return an Values object.
	 */	
	public Values getValues();

	/**
	 * Set a Values object.
	 * @param vs A Values Object.
	 */	
	public void setValues(Values vs);

}
