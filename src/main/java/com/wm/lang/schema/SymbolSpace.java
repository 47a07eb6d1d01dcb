package com.wm.lang.schema;

import com.wm.data.IData;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.schema.util.CodableHashtable;
import com.wm.util.Values;

/**
 * One symbol space of a schema (its attributes, elements or types) by name. Every component put
 * in it, or restored from data, is given the schema as its owner.
 */
public class SymbolSpace extends CodableHashtable {
    NSSchema _owner;

    public SymbolSpace(NSSchema owner, int size) {
        super(size);
        _owner = owner;
    }

    public SymbolSpace(NSSchema owner, IData data) {
        _owner = owner;
        setFromData(data);
    }

    public SymbolSpace(NSSchema owner, Values values) {
        _owner = owner;
        setValues(values);
    }

    public synchronized Object put(Object key, Object value) {
        customize(value);
        return super.put(key, value);
    }

    /**
     * Gives a component its owning schema (a restored one before its data is set).
     */
    public void customize(Object obj) {
        if (obj instanceof WmTag)
            ((WmTag) obj).setOwner(_owner);
        else if (obj instanceof TypeDef)
            ((TypeDef) obj).setOwner(_owner);
    }
}
