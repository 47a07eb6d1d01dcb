package com.wm.xsd.component;

/**
 * The imports of a schema, keyed by their namespace <code>Name</code>.
 */
class XSImports extends XSList {

	void add(XSImport impor) {
		add(impor.getNamespace(), impor);
	}
}
