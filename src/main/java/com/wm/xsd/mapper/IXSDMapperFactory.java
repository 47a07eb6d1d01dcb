package com.wm.xsd.mapper;

/**
 * Hands out XSD mappers.
 */
public class IXSDMapperFactory {

	private IXSDMapperFactory() {
	}

	/**
	 * A new mapper for the given version of the mapping rules; 1 is the only one.
	 */
	public static IXSDMapper create(int version) {
		if (version != 1)
			throw new IllegalArgumentException("No XSD mapper version " + version);
		return new XSDMapper();
	}
}
