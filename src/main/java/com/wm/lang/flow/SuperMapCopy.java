package com.wm.lang.flow;

import com.wm.data.IData;

/*
 * Super MapCopy.
 *  (FlowMapInvoke+FlowMapCopy)
 */
public class SuperMapCopy implements Cloneable {
	FlowMapInvoke invoke;
	FlowMapCopy   copy;
	
	public SuperMapCopy(FlowMapInvoke invoke, FlowMapCopy copy) {
		this.invoke = invoke;
		this.copy = copy;
		// Every new wrapper starts as not found, and invoke must not be null.
		invoke.setFound(false);
	}
	
	/**
	 * This is a shallow copy: the clone shares invoke and copy, so found state set on one shows on
	 * both.
	 */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}
	
	/**
	 * Runs the map copy with the pipeline and the invoke's pipelet, if there is one.
	 */
	public void copy(IData pipeline) {
		// Nothing is copied when the invoke node has no pipelet.
		if (invoke.getPipelet() == null)
			return;
		copy.copy(pipeline, invoke.getPipelet());
	}
	
	/**
	 * 
	 * @return FlowMapInvoke
	 */
	public FlowMapInvoke getInvokeNode() {
		return invoke;
	}
	
	/**
	 * 
	 * @return FlowMapCopy
	 */
	public FlowMapCopy getMapCopy() {
		return copy;
	}
	
	/**
	 * 
	 * @return FlowMapInvoke 
	 */
	public FlowMapInvoke getMapInvoke() {
		return invoke;
	}
	
	/**
	 * Is the node found?
	 * @return true if node has been found, false otherwise.
	 */
	public boolean isFound() {
		return invoke.isFound();
	}

	/**
	 * Set the node with boolean value of found or not-found.
	 * @param b  true for found and false otherwise.
	 */
	public void setFound(boolean b) {
		invoke.setFound(b);
	}
}
