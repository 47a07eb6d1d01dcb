package com.wm.util.pluggable;

import com.wm.data.IData;

/**
 * WmIData is an interface which indicates a type that is a wrapper
 * for exactly one IData instance.
 *
 */
public interface WmIData extends WmPluggable {
	/**
	 * get the wrapped IData.
	 *
	 * @return the wrapped IData
	 */
	public IData getItem();

	/**
	 * put a wrapped IData.
	 *
	 * @param iData the wrapped IData
	 */
	public void putItem(IData iData);
}
