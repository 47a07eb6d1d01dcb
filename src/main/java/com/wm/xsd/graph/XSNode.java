package com.wm.xsd.graph;

/**
 * A node of a schema component graph. A terminal node has no edges; walkers such as the XSD
 * coder only ask a non-terminal node for its edges.
 */
public interface XSNode {

    boolean isTerminal();

}
