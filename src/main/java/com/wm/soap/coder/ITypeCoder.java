package com.wm.soap.coder;

/**
 * Base of every coder in an EncodingRegistry. EncodingStyles creates its built-in coders by class
 * name via newInstance, so each needs an accessible no-argument constructor.
 */
public interface ITypeCoder {

	/**
	 * This method is used to create arrays of the type this Coder represents.
	 *
	 * @param array The array containing the number of objects of each dimension.
	 * @return The created array.
	 */
	Object createArray(int[] array);

	/**
	 * Returns true if and only if instances of this Coder
	 * are represented by primitive or simple types in the host language.  For
	 * example, the StringCoder or IntegerCoder would return true.
	 * @return true if this is a simple type coder.
	 */
	boolean isSimpleTypeCoder();

	/**
	 * Returns true if and only if instances of this Coder
	 * are represented by complex types in the host language.
	 * @return true if this is a complex type coder.
	 */
	boolean isComplexTypeCoder();
	
}
