package com.wm.xsd.component;

import com.wm.util.Name;

/**
 * <code>XSImport</code> represents an import of the components of another namespace, with an
 * optional schema location. It is a terminal.
 * <p>
 * Application developers would use the factory to create imports.
 */
public class XSImport extends XSComponent {

	private Name _namespace;
	private String _schemaLocation;

	XSImport(Name namespace) {
		_namespace = namespace;
	}

	public Name getNamespace() {
		return _namespace;
	}

	public String getSchemaLocation() {
		return _schemaLocation;
	}

	public void setSchemaLocation(String schemaLocation) {
		_schemaLocation = schemaLocation;
	}
}
