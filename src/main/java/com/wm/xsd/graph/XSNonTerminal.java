package com.wm.xsd.graph;

/**
 * A node of a schema component graph that has children, returned in the order they are written.
 */
public interface XSNonTerminal extends XSNode {

    XSNode[] edges();

}
