/*
 * Stands for a type known only by its QName, with no children to traverse.
 */
package com.wm.xsd.component;

import com.wm.util.QName;
import com.wm.xsd.graph.XSNode;

/**
 * <code>XSTypeReference</code> is a terminal node.
 */
public class XSTypeReference extends XSTypeDefinition {

    // Package-private.
    // ///////////////////////////////////////////////////////////////

    XSTypeReference(QName name) {
        super(name);
    }

    // Public.
    // ///////////////////////////////////////////////////////////////

    public XSNode[] edges() {
        // Any traversal must check isTerminal() before calling this, because this method always
        // throws.
        throw new UnsupportedOperationException();
    }

    public boolean isReference() {
        return true;
    }

    public boolean isTerminal() {
        return true;
    }

}
