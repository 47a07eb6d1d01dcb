package com.wm.xsd.component;

import com.wm.util.QName;
import com.wm.xsd.graph.XSNode;
import com.wm.xsd.graph.XSNonTerminal;

/**
 * <code>XSNamedComponent</code> is the superclass for the top level schema
 * components.
 * <p>
 * Application developers would not instantiate instances of this class; they
 * would use the factory instead.
 */
public abstract class XSNamedComponent extends XSComponent
implements XSNonTerminal {

	/**
	 * Set only by the constructor; there is no setter.
	 */
	private QName _name;

	XSNamedComponent(QName name) {
		_name = name;
	}

	public QName getQName() {
		return _name;
	}

	/**
	 * Always non-terminal; each subclass supplies its own edges.
	 */
	public boolean isTerminal()
	{ return false;  }

	public abstract XSNode[] edges();

}
