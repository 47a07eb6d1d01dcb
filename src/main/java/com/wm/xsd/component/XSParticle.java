package com.wm.xsd.component;

import com.wm.xsd.graph.XSNode;
import com.wm.xsd.graph.XSNonTerminal;

/**
 * <code>XSParticle</code> represents a particle definition.
 * <p>
 * A particle carries the occurences from the parent with it.
 */

public abstract class XSParticle extends XSComponent
implements XSNonTerminal {

	/**
	 * Both default to 1, as in XML Schema.
	 */
	private int _minOccurs = 1;
	private int _maxOccurs = 1;

	/**
	 * Takes the value of the property <code>maxOccurs</code> in the XML Schema
	 * specification. The value <code>-1</code> is used to represent
	 * <i>unbounded</i>: the <i>maxOccurs</i> in the host component has not been
	 * limited.
	 */ 
	public static final int UNBOUNDED =-1;

	XSParticle() {
	}

	public boolean isTerminal() {
		return false;
	}

	public int getMaxOccurs() {
		return _maxOccurs;
	}

	public int getMinOccurs() {
		return _minOccurs;
	}
	
	/**
	 * Sets the <code>maxOccurs</code> property of this particle to the 
	 * integer value passed.
	 *
	 * @param maxOccurs the maximum number of occurences.
	 */
	public void setMaxOccurs(int maxOccurs) {
		// Values below -1 are ignored and the old value is kept. -1 means UNBOUNDED, and 0 is
		// accepted. Neither setter compares the maximum with the minimum.
		if (maxOccurs >=-1) _maxOccurs = maxOccurs;
	}

	/**
	 * Sets the <code>minOccurs</code> property of the particle.
	 *
	 * @param minOccurs the minimum number of occurences.
	 */
	public void setMinOccurs(int minOccurs) {
		// Negative values are ignored and the old value is kept.
		if (minOccurs >= 0) _minOccurs = minOccurs;
	}
	
	public abstract XSNode[] edges();

}
