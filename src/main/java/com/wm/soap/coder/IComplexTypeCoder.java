package com.wm.soap.coder;

import com.wm.data.IData;

/**
 * Coder for values handled as named parts. breakup turns an instance into an IData, and
 * createContainer builds an instance back from such an IData.
 */
public interface IComplexTypeCoder extends ITypeCoder {

	/**
	 * Returns an IData representing the components of a given instance.
	 *
	 * @param instance The instance to break up into an IData.
	 * @return The IData which contains the contents of this instance.
	 */
	IData breakup(Object instance);

	/**
	 * Creates an instance of the Object for the set of components contained in
	 * a given IData.
	 *
	 * @param data The data to use to construct the instance.
	 * @return The instance constructed using the IData.
	 */
	Object createContainer(IData data);
}
