package com.wm.xsd.component;

/**
 * Named components of a schema, keyed by their <code>QName</code>.
 */
class XSComponents extends XSList {

	void add(XSNamedComponent component) {
		add(component.getQName(), component);
	}
}
