package com.wm.xsd.component;

import com.wm.util.QName;

/**
 * <code>XSElement</code> represents an element declaration.
 * These elements may be local to another object or a global component
 * with a name.
 * <p>
 * Application developers would not instantiate instances of this class, they
 * would use the factory.
 * 
 */

public class XSElement extends XSTag {
	/**
	 * Package-visible. XSAny ignores setNillable, so for a wildcard this stays false.
	 */
	boolean _nillable;

	/**
	 * Package-private constructor; instances come from the factory or from subclasses in this
	 * package.
	 */
	XSElement(int scope, QName qName) {
		super(scope, qName);
	}

	public boolean isNillable() {
		return _nillable;
	}

	/**
	 * Answers whether the element declaration is a reference or a local
	 * declaration.
	 * @return <code>true</code> when this is a reference, and 
	 *	<code>false</code> otherwise.
	 * @see com.wm.xsd.component.XSElementReference
	 */
	public boolean isReference() {
		return false;
	}

	public void setNillable(boolean nillable) {
		_nillable = nillable;
	}

}
