package com.wm.xsd.component;

import com.wm.xsd.graph.XSNode;
import com.wm.xsd.graph.XSNonTerminal;

import java.util.List;

/**
 * <code>XSContentType</code> represents the content type definition of a
 * complex type definition. It carries a list of attribute declarations.
 * <p>
 * This class is not instantiated directly, but through simple or complex
 * content types. 
 */

public abstract class XSContentType extends XSComponent
implements XSNonTerminal
{

	/**
	 * Not initialized here; each subclass must create the list, or adding and reading attributes
	 * fails.
	 */
	protected List _attributes;

	/**
	 * Answer whether this is a content type resulting from a complex
	 * content type specification.
	 *
	 * @return <code>true</code> when this is a complex content type,
	 *	<code>false</code> otherwise.
	 */
	public abstract boolean isComplexContent();

	/**
	 * Declares the attributes of this content type.
	 *
	 * @param attribute The attribute to add to the content type.
	 */
	public void addAttributeDeclaration(XSAttribute attribute) {
		_attributes.add(attribute);
	}

	/**
	 * Returns a new array in insertion order, so changing the array does not change the
	 * declarations.
	 */
	public XSAttribute[] getAttributeDeclarations() {
		XSAttribute[] attributes = new XSAttribute[_attributes.size()];
		_attributes.toArray(attributes);
		return attributes;
	}
	
	/**
	 * Always non-terminal, so walkers call edges().
	 */
	public boolean isTerminal()
	{  return false;  }
	
	public abstract XSNode[] edges();

}
