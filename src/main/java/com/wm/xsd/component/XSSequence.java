package com.wm.xsd.component;

/**
 * <code>XSSequence</code> is a model group whose particles occur in order.
 */
public class XSSequence extends XSModelGroup {

	XSSequence() {
	}
}
