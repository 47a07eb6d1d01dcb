/*
 * Pairs one simple type with the attribute declarations of a complex type's simple content, and
 * exposes both as graph edges.
 */
package com.wm.xsd.component;

import com.wm.xsd.graph.XSNode;

import java.util.ArrayList;
import java.util.List;

/**
 * <code>XSSimpleContent</code> represents the simple content of a
 * complex type: a simple type plus attribute declarations.
 */
public class XSSimpleContent extends XSContentType {

    private XSSimpleType _simpleType;

    XSSimpleContent(XSSimpleType simpleType) {
        _simpleType = simpleType;
        // Sets the inherited attribute list so the content starts with no attributes.
        _attributes = new ArrayList();
    }

    /**
     * The simple type is always edge 0, followed by the attributes in their stored order. For
     * example, 2 attributes give 3 edges.
     */
    public XSNode[] edges() {
        List c = new ArrayList();
        c.add(_simpleType);
        XSAttribute[] attributeDeclarations = getAttributeDeclarations();
        for (int i = 0; i < attributeDeclarations.length; i++) {
            c.add(attributeDeclarations[i]);
        }
        XSNode[] edges = new XSNode[c.size()];
        c.toArray(edges);
        return edges;
    }

    public XSSimpleType getSimpleType() {
        return _simpleType;
    }

    /**
     * Returning false sends ComplexTypeCoder down its simpleContent branch.
     */
    public boolean isComplexContent() {
        return false;
    }

}
