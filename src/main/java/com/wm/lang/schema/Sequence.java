package com.wm.lang.schema;

import com.wm.data.IData;
import com.wm.util.coder.ValuesCodable;

import java.util.Hashtable;
import java.util.Vector;

/**
 * <code>Sequence</code> represents an <code>xsd:sequence</code>
 * model group: its children must appear in the order given.
 *
 * @see Choice
 * @see ComplexModel
 */
public class Sequence extends ComplexModel implements ValuesCodable, W3CKeys
{
    Sequence(ComplexType owner)
    {
        this(0, 1, owner);
    }

    Sequence(int minOccurs, int maxOccurs, ComplexType owner)
    {
        super(SYMBOL_SEQUENCE, minOccurs, maxOccurs, MODEL_SEQUENCE, owner);
    }

    /**
     * Constructs a non-terminal with one alternative: the start symbols of the children in
     * order (or the empty production when there are no children).
     */
    // OVERRIDES: ComplexModel.computeLFGrammar
    protected int computeLFGrammar(Vector productions, Hashtable entries,
                                   Vector anyTerms, int sequence)
    {
        int count = super.computeLFGrammar(productions, entries, anyTerms, sequence);

        Symbol first = Symbol.create("S" + count, false);
        count++;

        int jj = _children.size();
        Symbol[] prod;
        if (jj > 0)
        {
            prod = new Symbol[jj];
            for (int ii = 0; ii < jj; ++ii)
                prod[ii] = ((Model)_children.elementAt(ii)).getStartSymbol();
        }
        else
        {
            prod = new Symbol[] { Symbol.NULL };
        }
        addToProductions(first, new Object[] { prod }, productions);

        if (jj > 0)
        {
            return createProductions(productions, count, first);
        }
        setStartSymbol(first);
        return count;
    }

    public static final Sequence createSequence(int minOccurs, int maxOccurs)
    {
        return new Sequence(minOccurs, maxOccurs, null);
    }

    /**
     * Creates a <code>Sequence</code> from the given IData
     * representation (the counterpart of <code>getAsData</code>).
     */
    public static final Sequence createSequence(IData values, ComplexType owner)
    {
        Sequence result = new Sequence(owner);
        result.setFromData(values);
        return result;
    }

    /**
     * Returns the flattened representation: children merged by name with the sequence rules,
     * then widened by this sequence's occurrence constraints.
     */
    // OVERRIDES: ComplexModel.getFlattenedModel
    Flat[] getFlattenedModel()
    {
        Vector v = new Vector();
        for (int i = 0; i < _children.size(); i++)
        {
            Model mdl = (Model)_children.elementAt(i);
            Flat[] flats = mdl.getFlattenedModel();
            if (flats != null)
                mergeSeqName(v, flats, mdl.getType());
        }
        Flat[] flatArray = convertToFlatArray(v);
        v.removeAllElements();
        return updradeSeqChild(flatArray, getMinOccurs(), getMaxOccurs());
    }
}
