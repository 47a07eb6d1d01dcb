package com.wm.xsd.component;

import com.wm.xsd.graph.XSNode;

/**
 * <code>XSAny</code> represents a wildcard element declaration.
 * <p>
 * It is by definition a terminal. It reuses the <code>isNillable</code> methods
 * of <code>XSElement</code>, and leaves <code>setDefault</code>,
 * <code>setNillable</code>, and <code>setTypeDefinition</code> as no-ops.
 * <p>
 * Application developers would not instantiate instances of this class, they
 * would use the factory.
 */

public class XSAny extends XSElement {
	private XSWildcard _wildcard;

	/**
	 * Passes scope 1 and no qualified name; the wildcard describes which elements are allowed. The
	 * wildcard is set only here.
	 */
	XSAny(XSWildcard wildcard) {
		super(1, null);
		_wildcard = wildcard;
	}

	/**
	 * Reuses superclass's method.
	 **/

	public void setDefault(Object defaultValue) {
		// no-op
	}

	/**
	 * Reuses superclass's method.
	 **/

	public void setNillable(boolean nillable) {
		// no-op
	}

	/**
	 * Reuses superclass's method.
	 */

	public void setTypeDefinition(XSTypeDefinition type) {
		// no-op
	}

	/**
	 * Reuses superclass's method. This class is a terminal and so this method
	 * always throws an <code>UnsupportedOperationException</code>.
	 */

	public XSNode[] edges() {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Gets the wildcard definition.
	 *
	 * @return The wildcard definition.
	 */
	public XSWildcard getWildcard() {
		return _wildcard;
	}

	/**
	 * Returning true keeps graph walkers such as XSDCoder from calling edges(), which throws.
	 */
	public boolean isTerminal() {
		return true;
	}

}
