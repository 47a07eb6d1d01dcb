package com.wm.soap.coder;

/**
 * Coder for values carried as a single string. encode and decode convert between an instance and
 * that text.
 */
public interface ISimpleTypeCoder extends ITypeCoder {

	/**
	 * Converts an instance of this coder into a String.
	 *
	 * @param instance The instance to convert.
	 * @return The String which represents the instance.
	 */
	String encode(Object instance);

	/**
	 * Creates an instance of the object from given a String.
	 *
	 * @param instance The String to deserialize into the instance.
	 * @return The instance which was created with the given String.
	 */
	Object decode(String instance);
}
