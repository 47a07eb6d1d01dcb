package com.wm.xsd.component;

import com.wm.util.QName;

/**
 * <code>XSAttribute</code> represents an attribute declaration.
 * <code>XSAttribute</code> returns <code>false</code> for 
 * the method <code>isReference</code>.
 * <p>
 * Application developers would not instantiate instances of this class,
 * they would use the factory.
 */
public class XSAttribute extends XSTag {

	/**
	 * False until setRequired is called. XSAnyAttribute ignores setRequired, so for it this always
	 * stays false.
	 */
	private boolean _required;

	XSAttribute(int scope, QName qName) {
		super(scope, qName);
	}
	
	public boolean getRequired() {
		return _required;
	}

	public boolean isReference() {
		return false;
	}

	public void setRequired(boolean required) {
		_required = required;
	}

}
