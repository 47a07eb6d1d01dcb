package com.wm.lang.schema;

import com.wm.data.IData;
import com.wm.util.QName;
import com.wm.util.coder.ValuesCodable;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A single element particle of a content model; its symbol is the element's QName.
 */
public class SimpleModel extends Model implements ValuesCodable, W3CKeys
{
    SimpleModel(IData values, ComplexType owner)
    {
        super(values, owner);
    }

    SimpleModel(QName particle, int minOccurs, int maxOccurs, ComplexType owner)
    {
        super(particle, minOccurs, maxOccurs, MODEL_SIMPLE, owner);
    }

    /**
     * Emits the element's terminal, shared with any earlier particle of the same name, and
     * the productions for its occurrences.
     */
    protected int computeLFGrammar(Vector productions, Hashtable terminals,
                                   Vector wildCardTerminals, int suffix)
    {
        QName name = getSymbol();
        Symbol terminal = (Symbol)terminals.get(name);
        if (terminal == null)
        {
            terminal = Symbol.create(name, true);
            terminals.put(name, terminal);
        }
        return createProductions(productions, suffix, terminal);
    }

    public static final SimpleModel createSimpleModel(IData values, ComplexType owner)
    {
        return new SimpleModel(values, owner);
    }

    public static final SimpleModel createSimpleModel(QName particle, int minOccurs, int maxOccurs)
    {
        return new SimpleModel(particle, minOccurs, maxOccurs, null);
    }

    public static final SimpleModel createSimpleModel(String particle, int minOccurs, int maxOccurs)
    {
        return new SimpleModel(QName.create(null, particle), minOccurs, maxOccurs, null);
    }

    /**
     * One item: required when minOccurs is above 0, repeatable when maxOccurs is above 1 or
     * unbounded.
     */
    Flat[] getFlattenedModel()
    {
        FlatImpl item = new FlatImpl();
        item.setSymbol(getSymbol());
        int maxO = getMaxOccurs();
        item.setRepeatable(maxO > 1 || maxO == ASTERISK);
        item.setRequired(getMinOccurs() > 0);
        return new Flat[] { item };
    }
}
