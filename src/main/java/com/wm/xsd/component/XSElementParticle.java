package com.wm.xsd.component;

import com.wm.xsd.graph.XSNode;

/**
 * A <code>XSElementParticle</code> pointing to an <code>XSElement</code>. 
 */

public class XSElementParticle extends XSParticle {

	XSElement _element;

	/**
	 * The element is stored as given; if it is null, edges() returns an array holding null.
	 */
	XSElementParticle(XSElement element) {
		// no validation
		_element = element;
	}

	/**
	 * Gets the element declaration for the element.
	 *
	 * @return The element declaration.
	 */
	public XSElement getElementDeclaration() {
		return _element;
	}

	/**
	 * Gets the child nodes of this element particle.
	 *
	 * @return This node has only one edge: to its element declaration.
	 * @see com.wm.xsd.component.XSElement
	 */

	public XSNode[] edges() {
		// Exactly one edge, the element declaration itself.
		XSNode[] edges = new XSNode[1];
		edges[0] = _element;
		return edges;
	}

}
