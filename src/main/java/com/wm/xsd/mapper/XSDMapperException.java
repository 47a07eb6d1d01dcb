package com.wm.xsd.mapper;

import com.wm.util.LocalizedException;

/**
 * A document type or signature that cannot be represented in XML Schema. The messages are in
 * mapper.resources.MapperExceptionBundle.
 */
public class XSDMapperException extends LocalizedException {

	public XSDMapperException(Class bundleClass, String bundleKey, String sourceId) {
		super(bundleClass, bundleKey, sourceId);
	}

	public XSDMapperException(Class bundleClass, String bundleKey, String sourceId, Object[] subs) {
		super(bundleClass, bundleKey, sourceId, subs);
	}
}
