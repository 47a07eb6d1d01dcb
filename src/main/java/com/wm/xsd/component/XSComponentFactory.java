package com.wm.xsd.component;

import com.wm.lang.schema.SimpleType;
import com.wm.util.Name;
import com.wm.util.QName;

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

	/**
	 * A complex type definition; a null name makes it anonymous.
	 */
	public static XSComplexType createComplexType(QName name) {
		return new XSComplexType(name);
	}

	/**
	 * A simple type definition wrapping a simple type of the schema model; a null name makes it
	 * anonymous.
	 */
	public static XSSimpleType createSimpleType(QName name, SimpleType type) {
		return new XSSimpleType(name, type);
	}

	/**
	 * A reference to a type defined elsewhere (a built-in or a named type).
	 */
	public static XSTypeReference createTypeReference(QName name) {
		return new XSTypeReference(name);
	}

	public static XSComplexContent createComplexContent(XSModelGroup contentModel) {
		return new XSComplexContent(contentModel);
	}

	public static XSSimpleContent createSimpleContent(XSSimpleType simpleType) {
		return new XSSimpleContent(simpleType);
	}

	public static XSSequence createSequence() {
		return new XSSequence();
	}

	public static XSElement createElement(int scope, QName name) {
		return new XSElement(scope, name);
	}

	public static XSElementReference createElementReference(QName name) {
		return new XSElementReference(name);
	}

	public static XSElementParticle createElementParticle(XSElement element) {
		return new XSElementParticle(element);
	}

	public static XSAttribute createAttribute(int scope, QName name) {
		return new XSAttribute(scope, name);
	}

	public static XSAttributeReference createAttributeReference(QName name) {
		return new XSAttributeReference(name);
	}

	/**
	 * An element wildcard (any element, processed laxly).
	 */
	public static XSAny createAny() {
		return new XSAny(new XSWildcard());
	}

	/**
	 * An attribute wildcard (any attribute, processed laxly).
	 */
	public static XSAnyAttribute createAnyAttribute() {
		return new XSAnyAttribute(new XSWildcard());
	}
}
