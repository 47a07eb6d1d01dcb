/*
 * Shared base for attribute and element declarations. It holds a fixed scope, a type definition
 * that is set after construction, and an untyped default value. Its only graph edge is the type.
 */
package com.wm.xsd.component;

import com.wm.util.QName;
import com.wm.xsd.graph.XSNode;

/**
 * <code>XSTag</code> is the superclass of
 * <code>XSAttribute</code> and <code>XSElement</code> components. 
 * It is abstract.
 * 
 * @see XSAttribute
 * @see XSElement
 */
public abstract class XSTag extends XSNamedComponent
    implements XSConstants {

    /**
     * Set once in the constructor. AttributeCoder writes only the local name when this is 0.
     */
    private int             _scope;
    private XSTypeDefinition _type;
    private Object          _default;

    // Package-private.
    // /////////////////////////////////////////////////////////////////

    XSTag(int scope, QName name) {
        super(name);
        _scope = scope;
    }

    // Public.
    // /////////////////////////////////////////////////////////////////

    public XSNode[] edges() {
        // The result always has exactly one slot, and it holds null until setTypeDefinition has
        // been called.
        XSNode[] edges = new XSNode[1];
        edges[0] = _type;
        return edges;
    }

    public Object getDefault() {
        return _default;
    }

    public int getScope() {
        return _scope;
    }

    public XSTypeDefinition getTypeDefinition() {
        return _type;
    }

    public abstract boolean isReference();

    public void setDefault(Object def) {
        _default = def;
    }

    public void setTypeDefinition(XSTypeDefinition type) {
        _type = type;
    }

}
