package com.wm.xsd.component;

import com.wm.util.QName;
import com.wm.xsd.graph.XSNode;

/**
 * A <code>XSElementReference</code> is a placeholder for a reference
 * to an element. A reference exhibits the same behaviour as regular 
 * element declaration with respect to graph theory, but it returns
 * <code>true</code> from <code>isReference</code>.
 * <p>
 * Application developers would not instantiate instances of this class,
 * they would use the factory-supplied instances.
 * <p>
 * This class can be considered a terminal, as it has no children.
 */

public class XSElementReference extends XSElement {

	/**
	 * Scope is always 1; the qualified name identifies the referenced element.
	 */
	XSElementReference (QName qName) {
		super(1, qName);
	}

	public boolean isReference() {
		return true;
	}

	/**
	 * Terminal, so walkers stop here and never descend into the referenced element. This is why
	 * edges() can throw.
	 */
	public boolean isTerminal() {
		return true;
	}

	/**
	 * Reuses superclass's method. This method returns 
	 * <code>void</code> and has no side-effects.
	 * @param defaultValue ignored
	 **/

	public void setDefault(Object defaultValue) {
	}

	/**
	 * Reuses superclass's method. This method returns 
	 * <code>void</code> and has no side-effects.
	 */

	public void setTypeDefinition(XSTypeDefinition type) {
	}

	/**
	 * Reuses superclass's method. This class is a terminal and so this method
	 * always throws an <code>UnsupportedOperationException</code>.
	 */

	public XSNode[] edges() {
		throw new UnsupportedOperationException();
	}

}
