package com.wm.app.b2b.client;

import com.wm.lang.ns.NSNode;

/**
 * The CachedNSNodeListener is an interface for listening to changes of service
 * namespace nodes that are cached locally.
 */
public interface CachedNSNodeListener {
/**
	 * This is an invocation hook for informing implementors that a service NSNode
	 * that they've cached a reference to has been updated.
	 * 
	 * @param node
	 *            The replacement NSNode.
	 */
	void replaceNode(NSNode node);
	
	/**
	 * Is it ok to replace the cached node.
	 */
	boolean isOKToReplaceNode();

}
