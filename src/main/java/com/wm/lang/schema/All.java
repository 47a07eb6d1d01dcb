package com.wm.lang.schema;

import com.wm.data.IData;
import com.wm.util.QName;
import com.wm.util.coder.ValuesCodable;

import java.util.Hashtable;
import java.util.Vector;

/**
 * <code>All</code> represents an <code>xsd:all</code> model group.
 * <br>
 * An <code>xsd:all</code> model group may appear in the definition
 * of an <code>xsd:complexType</code> or an <code>xsd:group</code> and
 * contains a set of optional, unordered elements under a complex model.
 *
 * @see Choice
 * @see ComplexModel
 * @see ComplexType
 */
public class All extends ComplexModel implements ValuesCodable, W3CKeys
{
    /**
     * Creates an <code>All</code> model group with no initial values.
     *
     * @param owner The owning complex type, or <code>null</code> if
     * the type that owns this model group is a global type.
     */
    All(ComplexType owner)
    {
        // Defaults to minOccurs 0 and maxOccurs 1. createAll(IData, ...) overwrites both from
        // data.
        this(0, 1, owner);
    }

    /**
     * Creates an <code>All</code> model group with the given occurrence
     * constraints and owning complex type. The values will be assigned
     * without verification or possible coercion.
     *
     * @param minOccurs New value for <code>_minOccurs</code>.
     * @param maxOccurs New value for <code>_maxOccurs</code>.
     * @param owner The owning complex type, or <code>null</code> if
     * the type that owns this model group is a global type.
     */
    All(int minOccurs, int maxOccurs, ComplexType owner)
    {
        // Passes SYMBOL_ALL and kind code 5 to ComplexModel, along with the occurrence values
        // unchecked.
        super(SYMBOL_ALL, minOccurs, maxOccurs, 5, owner);
    }

    /**
     * Constructs an <code>AllNonTerminal</code> with one alternative per child, as a choice
     * does. Which child may come next is decided while validating, from the names the
     * non-terminal has already seen.
     */
    // OVERRIDES: ComplexModel.computeLFGrammar
    protected int computeLFGrammar(Vector productions, Hashtable entries,
                                   Vector anyTerms, int sequence)
    {
        int count = super.computeLFGrammar(productions, entries, anyTerms, sequence);
        Symbol first = new AllNonTerminal(QName.create(null, "S" + count), this);
        count++;

        return addAlternatives(productions, count, first);
    }


    /**
     * Creates a new <code>All</code> model group with the given
     * occurrence constraints and no owning complex type. This is
     * intended to be used of nodes that wish to add components to
     * a model group that is not yet owned but will eventually be.
     * The values are assigned without verification.
     *
     * @param minOccurs New value for <code>_minOccurs</code>.
     * @param maxOccurs New value for <code>_maxOccurs</code>.
     * @return The newly created <code>All</code> instance.
     */
    public static final All createAll(int minOccurs, int maxOccurs)
    {
        return new All(minOccurs, maxOccurs, null);
    }

    /**
     * Creates a new <code>All</code> model group from the given
     * IData representation (i.e., the counterpart of what
     * <code>getAsData</code> returns).
     *
     * @param values Source data to populate the <code>All</code> model
     *
     * @param owner The owning complex type, or <code>null</code> if
     * the type that owns this model group is a global type.
     */
    public static final All createAll(IData values, ComplexType owner)
    {
        // Built with default occurrences first. setFromData then replaces every field present in
        // values.
        All result = new All(owner);
        result.setFromData(values);
        return result;
    }

    /**
     * Returns the internal flattened representation. Children are
     * merged by name as optional, non-repeatable entries.
     */
    // OVERRIDES: ComplexModel.getFlattenedModel
    protected Flat[] getFlattenedModel()
    {
    	Vector v= new Vector();
        int modelLower=this.getMinOccurs();
        int modelUpper=this.getMaxOccurs();
        for (int i = 0; i < _children.size(); i++)
        {
            Model child = (Model) _children.elementAt(i);
            int childType = child.getType();
            Flat[] childFlats = child.getFlattenedModel();

            // Children are merged in order, so when two children yield the same name, the earlier
            // child's entry is kept.
            mergeAllName(v, childFlats);
        }

        Flat[] flatArray = ComplexModel.convertToFlatArray(v);
        v.removeAllElements();
        return flatArray;
    }

    /**
     * Every entry in flats is forced to optional and non-repeatable, even one later dropped as a
     * duplicate, because the flags are set before the name search. Names are compared with
     * QName.equals, and the first entry with a name wins. For example, children flattening to a, b
     * and a give a, b. The same vector v is returned, with entries appended.
     */
    Vector mergeAllName(Vector v, Flat[] flats)
    {
    	for(int i=0; i<flats.length; i++)
    	{
    		// Every entry becomes optional and non-repeatable
    		FlatImpl isrc = (FlatImpl)flats[i];
    		isrc.setRepeatable(false);
    		isrc.setRequired(false);
    		QName src = isrc._symbol;
    		boolean found=false;
    		// The first entry goes straight in with no search.
    		if(v==null || v.size()==0)
    			v.addElement(isrc);
    		else
    		{
    			int s = v.size();
    			for(int j=0; j<s; j++)
    			{
    				FlatImpl idest=(FlatImpl)v.elementAt(j);
    				QName dest=idest._symbol;
    				if(src.equals(dest))
    				{
    					found=true;
    					break;
    				}
    			}
    			if(!found)
    			{
    				v.addElement(isrc);
    			}
    		}
    	}
    	return v;
    }

    /**
     * Dummy non-productive production for LR operation.
     */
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
        // Returning true means the children are always included. The group itself produces
        // nothing.
        return true;
    }
}
