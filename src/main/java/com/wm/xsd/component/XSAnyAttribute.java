package com.wm.xsd.component;

import com.wm.xsd.graph.XSNode;

/**
 * <code>XSAnyAttribute</code> represents the inclusion of any global
 * attributes into the application document.
 * <p>
 * This class reuses the <code>XSAttribute</code> methods. Reused setters do
 * nothing, since <code>XSAnyAttribute</code> is a terminal.
 * <p>
 * Application developers would not instantiate instances of this class, they
 * would use the factory.
 */

public class XSAnyAttribute extends XSAttribute {
	private XSWildcard _wildcard;
	
	/**
	 * Passes scope 1 and no qualified name, as XSAny does; the wildcard describes which attributes
	 * are allowed.
	 */
	XSAnyAttribute(XSWildcard wildcard) {
		super(1, null);
		_wildcard = wildcard;
	}

	/*
	 * Reuses superclass's method.
	 */

	public void setRequired(boolean required) {
	}

	/*
	 * Reuses superclass's method.
	 */

	public void setTypeDefinition(XSTypeDefinition type) {
	}

	/*
	 * Reuses superclass's method.
	 */

	public void setDefault(Object defaultValue) {
	}
	
	/**
	 * The wildcard is set only in the constructor.
	 */
	public XSWildcard getWildcard() {
		return _wildcard;
	}

	/*
	 * Reuses superclass's method. This class is a terminal and so this method
	 * always throws an <code>UnsupportedOperationException</code>.
	 */

	public XSNode[] edges() {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Returning true keeps graph walkers from calling edges(), which throws.
	 */
	public boolean isTerminal() {
		return true;
	}

}
