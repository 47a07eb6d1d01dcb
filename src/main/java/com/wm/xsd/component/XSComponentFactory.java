package com.wm.xsd.component;

import com.wm.util.Name;

/**
 * Creates schema components. The components' constructors are package-private, so this is
 * how applications build a component graph.
 */
public class XSComponentFactory {

	private XSComponentFactory() {
	}

	/**
	 * A schema for the given target namespace (null for none).
	 */
	public static XSSchema createSchema(String targetNamespace) {
		return new XSSchema(targetNamespace);
	}

	public static XSImport createImport(Name namespace) {
		return new XSImport(namespace);
	}

	/**
	 * A namespace/prefix map that already holds xml and xsd.
	 */
	public static Namespaces createNamespaces() {
		return new Namespaces();
	}
}
