package com.wm.lang.schema;

import com.wm.data.IData;
import com.wm.util.QName;
import com.wm.util.coder.ValuesCodable;

import java.util.Hashtable;
import java.util.Vector;

/**
 * <code>Choice</code> represents an <code>xsd:choice</code>
 * model group.
 * <br>
 * An <code>xsd:choice</code> model group may appear in the definition
 * of an <code>xsd:complexType</code> or an
 * <code>xsd:group</code> and contains one or more optional elements.
 *
 * @see All
 * @see ComplexModel
 * @see ComplexType
 */
public class Choice extends ComplexModel implements ValuesCodable, W3CKeys
{
    /**
     * Creates a <code>Choice</code> model group with no
     * initial values.
     *
     * @param owner The owning complex type, or <code>null</code> if
     * the type that owns this model group is a global type.
     */
    Choice(ComplexType owner)
    {
        // Defaults to minOccurs 0 and maxOccurs 1. createChoice(IData, ...) overwrites both from
        // data.
        this(0, 1, owner);
    }

    /**
     * Creates a <code>Choice</code> model group with the given
     * occurrence constraints and owning complex type. The values
     * will be assigned without verification or possible coercion.
     *
     * @param minOccurs New value for <code>_minOccurs</code>.
     * @param maxOccurs New value for <code>_maxOccurs</code>.
     * @param owner The owning complex type, or <code>null</code> if
     * the type that owns this model group is a global type.
     */
    Choice(int minOccurs, int maxOccurs, ComplexType owner)
    {
        // Passes SYMBOL_CHOICE and kind code 3 to ComplexModel, along with the occurrence values
        // unchecked.
        super(SYMBOL_CHOICE, minOccurs, maxOccurs, 3, owner);
    }

    /**
     * Constructor for subclasses that supply their own symbol and
     * model type.
     */
    protected Choice(QName qname,  int minOccurs, int maxOccurs, int kind, ComplexType owner)
    {
        super(qname, minOccurs, maxOccurs, kind, owner);
    }

    /**
     * Constructs a non-terminal with one alternative per child
     * (or a single empty alternative when there are no children).
     */
    // OVERRIDES: ComplexModel.computeLFGrammar
    protected int computeLFGrammar(Vector productions, Hashtable entries,
                                   Vector anyTerms, int sequence)
    {
        // The children's grammars are built first, so each child's start symbol is set before it
        // is used below. count is the next free sequence number.
        int count = super.computeLFGrammar(productions, entries, anyTerms, sequence);

        // Construct a new non-terminal to be placed at the front
        // as an anchor for all the terminal productions.


        Symbol first = Symbol.create("S" + count, false);
        // The new non-terminal takes the number count, and later symbols start after it.
        count++;
        // Construct all the productions.

        return addAlternatives(productions, count, first);
    }

    /**
     * Creates a new <code>Choice</code> model group with the given
     * occurrence constraints and no owning complex type. This is
     * intended to be used of nodes that wish to add components to
     * a model group that is not yet owned but will eventually be.
     * The values are assigned without verification.
     *
     * @param minOccurs New value for <code>_minOccurs</code>.
     * @param maxOccurs New value for <code>_maxOccurs</code>.
     * @return The newly created <code>Choice</code> instance.
     */
    public static final Choice createChoice(int minOccurs, int maxOccurs)
    {
        return new Choice(minOccurs, maxOccurs, null);
    }

    /**
     * Creates a new <code>Choice</code> from the given IData
     * representation (i.e., the counterpart of what <code>getAsData</code>
     * returns).
     *
     * @param values Source data to populate the <code>Choice</code> model
     * @param owner The owning complex type, or <code>null</code> if
     * the type that owns this model group is a global type.
     */
    public static final Choice createChoice(IData values, ComplexType owner)
    {
        Choice result = new Choice(owner);
        result.setFromData(values);
        return result;
    }

    /**
     * Returns the internal flattened representation. Children are
     * merged by name and the result is adjusted by this choice's
     * occurrence constraints.
     */
    // OVERRIDES: ComplexModel.getFlattenedModel
    Flat[] getFlattenedModel()
    {
        Vector v = new Vector();
        int lower = this.getMinOccurs();

        int upper = this.getMaxOccurs();

        for (int i = 0; i < _children.size(); i++)
        {
            Model mdl = (Model)_children.elementAt(i);
            int mdlType = mdl.getType();
            Flat[] flats = mdl.getFlattenedModel();

            // The child's model type is passed so that the merge can treat entries according to
            // the kind of child they came from.
            mergeChoiceName(v, flats, mdlType);
        }
        // The choice's minOccurs and maxOccurs are applied to the merged entries only after all
        // children have been merged.
        Flat[] flatArray = ComplexModel.convertToFlatArray(v);
        v.removeAllElements();

        // For a <choice> the buck stops here.  Do some further mapping to upgrade to strongest indicator if singleton

        return ComplexModel.updradeChoiceChild(flatArray, lower, upper);

    }



    /**
     * Dummy non-productive production for LR operation.
     */
    // OVERRIDES: ComplexModel.pushProduction
    void pushProduction(NodeWorkspace workspace)
    {
    }

    /**
     * Always includes its children. Non-productive.
     */
    // OVERRIDES: Model.pushProduction
    boolean pushProduction(QName schemaKey, NonTerminal context,
                           NodeWorkspace workspace)
    {
        return true;
    }
}
