package com.wm.util.pluggable;

/**
 * WmString is an interface which indicates a type that is a wrapper
 * for exactly one String instance.
 *
 */
public interface WmString extends WmPluggable {
	/**
	 * get the wrapped String.
	 *
	 * @return the wrapped String
	 */
	public String getItem();

	/**
	 * put a wrapped String.
	 *
	 * @param string the wrapped String
	 */
	public void putItem(String string);
}
