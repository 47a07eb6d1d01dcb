package com.wm.util.pluggable;

/**
 * WmObject is an interface which indicates a type that is a wrapper
 * for exactly one Object instance.
 *
 */
public interface WmObject extends WmPluggable {
	/**
	 * get the wrapped Object.
	 *
	 * @return the wrapped Object
	 */
	public Object getItem();

	/**
	 * put a wrapped Object.
	 *
	 * @param object the wrapped Object
	 */
	public void putItem(Object object);
}
