package com.wm.xsd.component;

import com.wm.xsd.graph.XSNode;

/**
 * <code>XSComponent</code> is the base of every schema component. A component is a terminal
 * unless its class says otherwise.
 * <p>
 * Application developers would not instantiate instances of this class; they would use the
 * factory instead.
 */
public abstract class XSComponent implements XSNode {

	XSComponent() {
	}

	public boolean isTerminal() {
		return true;
	}
}
