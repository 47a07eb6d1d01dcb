package com.wm.xsd.component;

import com.wm.util.QName;

/**
 * <code>XSTypeDefinition</code> is the superclass of the simple and complex type definitions
 * and of type references. A type without a name is anonymous.
 */
public abstract class XSTypeDefinition extends XSNamedComponent {

	XSTypeDefinition(QName name) {
		super(name);
	}

	/**
	 * Answers whether this is a reference to a type defined elsewhere.
	 */
	public abstract boolean isReference();
}
