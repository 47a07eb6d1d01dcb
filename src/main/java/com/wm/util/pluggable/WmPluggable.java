package com.wm.util.pluggable;

import com.wm.util.coder.IDataCodable;

/**
 * Pluggable is an interface which indicates classes that
 * implement IDataCodable and can have plugged components.
 * 
 * These components come under the general categories of
 * IData, String, or Object, and can be contained in a 
 * scalar, a single dimension array or a two dimension array.
 * 
 */
public interface WmPluggable extends IDataCodable {
	/**
	 * Tells whether the component is a scalar, a single dimension array or a two dimension array.
	 */
	public int getDimension();
	
	public Class getType();
	
	public Class getPluggableType();
	
	public Class getBaseType();
}
