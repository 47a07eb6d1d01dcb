package com.wm.xsd.component;

import com.wm.util.QName;
import com.wm.xsd.graph.XSNode;

/**
 * A <code>XSAttributeReference</code> is a placeholder for a reference
 * to a global attribute. A reference exhibits the same behaviour as a regular 
 * attribute declaration with respect to graph theory, but it returns
 * <code>true</code> from <code>isReference</code>.
 * <p>
 * Application developers would not instantiate instances of this class,
 * they would use the factory-supplied instances.
 * <p>
 * This class can be considered a terminal, as it has no children.
 * <p>
 * It also stores the type value for the arrayType attribute.
 */

public class XSAttributeReference extends XSAttribute {
	private QName _arrayTypeValue;

	/**
	 * Scope is always 1; the qualified name identifies the referenced global attribute.
	 */
	XSAttributeReference (QName qName) {
		super(1, qName);
	}
	
	public boolean isReference() {
		return true;
	}

	/**
	 * A reference carries no default or type of its own, so both of these setters ignore their
	 * argument.
	 */
	public void setDefault(Object defaultValue) {
		// no-op
	}

	public void setTypeDefinition(XSTypeDefinition type) {
		// no-op
	}
	
	
	/**
	 * Terminal, so walkers never descend into the referenced attribute and edges() is never
	 * needed.
	 */
	public boolean isTerminal() {
		return true;
	}

	public XSNode[] edges() {
		throw new UnsupportedOperationException();
	}
		
	/**
	 * Null until setArrayTypeValue is called.
	 */
	public QName getArrayTypeValue() {
		return _arrayTypeValue;
	}
	
	public void setArrayTypeValue(QName value) {
		_arrayTypeValue = value;
	}

}
