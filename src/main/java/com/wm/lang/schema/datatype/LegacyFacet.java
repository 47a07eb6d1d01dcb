package com.wm.lang.schema.datatype;

import com.wm.xsd.graph.XSNode;

/**
 * One facet of a legacy (1999/2000) datatype, a leaf of the datatype's component graph: its
 * name and its value (a String[] for enumeration and pattern).
 */
public class LegacyFacet implements XSNode {
    String _name;
    Object _value;

    public LegacyFacet(String name, Object value) {
        _name = name;
        _value = value;
    }

    public String getName() {
        return _name;
    }

    public Object getValue() {
        return _value;
    }

    public boolean isTerminal() {
        return true;
    }
}
