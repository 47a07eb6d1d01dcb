package com.wm.lang.schema;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.schema.util.HashSet;
import com.wm.util.QName;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

import java.util.Hashtable;
import java.util.Vector;

/**
 * <code>Any</code> represents an <code>xsd:any</code> element that
 * provides an open content model. Derives from <code>Model</code>.
 *
 * @see Model
 */
public class Any extends Model implements ValuesCodable, W3CKeys
{
    /** Qualifier value for no qualification. */
    public static final int Q_ANY = 0;

    /** Qualifier value for not qualification. */
    public static final int Q_NOT = 1;

    /** Qualifier value for specific qualification. */
    public static final int Q_SPECIFIC = 2;

    /** Process contents value for strict processing. */
    public static final int PC_STRICT = 0;

    /** Process contents value for no processing. */
    public static final int PC_SKIP = 1;

    /** Process contents value for weak processing. */
    public static final int PC_LAX = 2;

    /** Namespace placeholder used for unqualified names. */
    public static final String UNQUALIFIED = "$$unqualified";

    /** Key for the qualifier. */
    static final String KEY_ANY_QUALIFIER = "qualifier";

    /** Key for the uris field. */
    static final String KEY_ANY_URIS = "uris";

    /** Key for the process contents field. */
    static final String KEY_ANY_PROCESS_CONTENTS = "processContents";

    /** Value of namespace qualification. */
    int _qualifier;

    /** List of URI's stored in a hash set. */
    HashSet _uris;

    /** Value of process contents. */
    int _processContents;

    /**
     * Creates an <code>Any</code> with no initial values.
     *
     * @param owner The owning complex type, or <code>null</code> if
     * the type that owns this model group is a global type.
     */
    Any(ComplexType owner)
    {
        // Defaults to minOccurs 0 and maxOccurs 1. The qualifier, URIs and process contents stay
        // at their zero or null values until set.
        this(0, 1, owner);
    }

    /**
     * Creates an <code>Any</code> with the given occurrence constraints
     * and owning complex type. The values will be assigned without
     * verification or possible coercion.
     *
     * @param minOccurs New value for <code>_minOccurs</code>.
     * @param maxOccurs New value for <code>_maxOccurs</code>.
     * @param owner The owning complex type, or <code>null</code> if
     * the type that owns this model group is a global type.
     */
    Any(int minOccurs, int maxOccurs, ComplexType owner)
    {
        // Passes SYMBOL_ANY and kind code 6 to Model, along with the occurrence values unchecked.
        super(SYMBOL_ANY, minOccurs, maxOccurs, 6, owner);
    }

    /**
     * Return internal flattened representaion.
     */
    // OVERRIDES: Model.getFlattenedModel
    protected Flat[] getFlattenedModel()
    {
        Flat[] result = new Flat[1];
        FlatImpl child = new FlatImpl();

        // The single flat entry marks a wildcard, not a named element.
        child.setAny(true);

        // A wildcard has no symbol
        child.setSymbol(null);

        int minO = this.getMinOccurs();
        int maxO = this.getMaxOccurs();
        // A maxOccurs of -1 counts as unbounded. For example, maxOccurs 1 gives a non-repeatable
        // entry, while 2 or -1 gives a repeatable one.
        if (maxO > 1 || maxO == -1)
            child.setRepeatable(true);
        // Required only when at least one occurrence is demanded. minOccurs 0 leaves it optional.
        if (minO > 0)
            child.setRequired(true);
        else
            child.setRequired(false);

        result[0] = child;
        return result;
    }

    /**
     * Emits a wildcard terminal, reusing an equal one if present,
     * and adds its productions.
     */
    // OVERRIDES: Model.computeLFGrammar
    protected int computeLFGrammar(Vector productions, Hashtable entries,
                                   Vector anyTerms, int sequence)
    {
        // -------------------------------------
        // Construct and emit the terminal symbol
        // -------------------------------------
        Symbol any = AnySymbol.createAny("s" + sequence + " [Any]", _qualifier, _uris, _processContents);
        Symbol first = null;
        // Vector.indexOf calls any.equals on each element. AnySymbol equality ignores the "s<n>
        // [Any]" label and compares only the qualifier, URIs and process contents, so an identical
        // wildcard already in anyTerms is reused.
        int index = anyTerms.indexOf(any);

        // Chances are high that we already have one prepared...

        if (index > -1)
        {
            first = (Symbol)anyTerms.elementAt(index);
        }
        if (first == null)
        {
            first = any;
            anyTerms.addElement(first);
            // The sequence advances only when a new terminal is added. A reused wildcard consumes
            // no number.
            sequence++;
        }

        // Now add the productions and return the length

        return createProductions(productions, sequence, first);
    }

    /**
     * Dummy non-productive production for LR operation.
     */
    void pushProduction(NodeWorkspace workspace)
    {
    }

    /**
     * Dummy non-productive production for LR operation.
     */
    // OVERRIDES: Model.pushProduction
    boolean pushProduction(QName schemaKey, NonTerminal context,
                           NodeWorkspace workspace)
    {
        return true;
    }

    /**
     * Creates a new <code>Any</code> with the given occurrence
     * constraints. The values are assigned without verification.
     *
     * @param minOccurs New value for <code>_minOccurs</code>.
     * @param maxOccurs New value for <code>_maxOccurs</code>.
     * @return The newly created <code>Any</code> instance.
     */
    public static final Any createAny(int minOccurs, int maxOccurs)
    {
        return new Any(minOccurs, maxOccurs, null);
    }

    /**
     * Creates a new <code>Any</code> from the given IData
     * representation (i.e., the counterpart of what <code>getAsData</code>
     * returns).
     *
     * @param values Source data to populate the <code>Any</code> model
     *
     * @param owner The owning complex type, or <code>null</code> if
     * the type that owns this model group is a global type.
     */
    public static final Any createAny(IData values, ComplexType owner)
    {
        Any result = new Any(owner);
        result.setFromData(values);
        return result;
    }

    /**
     * Compares only against a QName, and is true when this wildcard accepts that name's namespace.
     * Any other object, including another Any, is equal only to this same instance.
     */
    public boolean equals(Object rhs)
    {
        if (rhs == null)
        {
            return false;
        }
        if (this == rhs)
        {
            return true;
        }
        if (rhs instanceof QName)
        {
            QName qname = (QName)rhs;
            return matches(qname);
        }
        return false;
    }

    /**
     * Returns an IData representation of this node.
     *
     * @return Internal representation of this node as IData.
     */
    // OVERRIDES: Model.getAsData
    public IData getAsData()
    {
        IData result = super.getAsData();
        IDataCursor cursor = result.getCursor();
        // URIs are stored as a String array, and an empty set is stored as null. After a round
        // trip, an empty set therefore comes back as null.
        cursor.insertAfter(KEY_ANY_QUALIFIER, Integer.toString(_qualifier));
        cursor.insertAfter(KEY_ANY_URIS, toStringArray(_uris));
        cursor.insertAfter(KEY_ANY_PROCESS_CONTENTS,
                           Integer.toString(_processContents));
        cursor.destroy();

        return result;
    }

    /**
     * Returns process content field of the Any model.
     *
     * @return Process contents value.
     */
    public int getProcessContents()
    {
        return _processContents;
    }

    /**
     * Returns the namespace qualifier.
     *
     * @return Qualifier value.
     */
    public int getQualifier()
    {
        return _qualifier;
    }

    /**
     * Returns the list of URI's.
     */
    public HashSet getURIs()
    {
        return _uris;
    }

    /**
     * Returns a Values representation of this node.
     *
     * @return Internal representation of this node as Values.
     */
    // OVERRIDES: Model.getValues
    public Values getValues()
    {
        Object[][] adhoc = new Object[][]
                           {
                               {KEY_ANY_QUALIFIER, Integer.toString(_qualifier)},
                               {KEY_ANY_URIS, toStringArray(_uris)},
                               {KEY_ANY_PROCESS_CONTENTS, Integer.toString(_processContents)}
                           };
        Values values = super.getValues();
        // The wildcard keys are copied onto the superclass values, so the returned Values carries
        // both.
        return values.copyFrom(new Values(adhoc));
    }

    /**
     * Returns <code>true</code> if the namespace of the given name
     * is accepted by this <code>Any</code> specification.
     *
     * @param symbol Name to check for match.
     * @return <code>true</code> if the name matches.
     */
    private boolean matches(QName symbol)
    {
        // Q_ANY accepts every name without looking at the URIs.
        if (_qualifier == Q_ANY)
            return true;

        String ns = symbol.getNamespace();

        // A name with no namespace is looked up under the UNQUALIFIED placeholder, so unqualified
        // names can be listed in the URIs like any other namespace.
        if (ns == null)
        {
            ns = UNQUALIFIED;
        }

        if (_qualifier == Q_NOT)
        {
            return _uris == null || !_uris.contains(ns);
        }
        if (_qualifier == Q_SPECIFIC)
        {
            return _uris != null && _uris.contains(ns);
        }

        // A qualifier outside Q_ANY, Q_NOT and Q_SPECIFIC matches nothing.
        return false;
    }

    /**
     * Sets this object's fields to match those of the Data passed.
     * This method is a destructive one--existing fields
     * are overwritten.
     *
     * @param values summary of the values to copy into this object.
     */
    public void setFromData(IData values)
    {
        super.setFromData(values);

        IDataCursor cursor = values.getCursor();

        // A missing qualifier defaults to Q_ANY, and a missing processContents defaults to
        // PC_STRICT.
        _qualifier = IDataUtil.getInt(cursor, KEY_ANY_QUALIFIER, Q_ANY);

        // A missing URI list leaves the URIs null. A present but empty array gives an empty set.
        String[] temp = (String[])IDataUtil.get(cursor, KEY_ANY_URIS);
        if (temp != null)
        {
            _uris = new HashSet();

            for (int i = 0; i < temp.length; i++)
            {
                _uris.add(temp[i]);
            }
        }
        else
        {
            _uris = null;
        }

        _processContents  =
                IDataUtil.getInt(cursor, KEY_ANY_PROCESS_CONTENTS, PC_STRICT);

        cursor.destroy();
    }

    /**
     * Sets the <code>_processContents</code> field.
     *
     * @param processContents New value for <code>_processContents</code>.
     */
    public void setProcessContents(int processContents)
    {
        _processContents = processContents;
    }

    /**
     * Sets the <code>_qualifier</code> field.
     *
     * @param qualifier New value for <code>_qualifier</code>.
     */
    public void setQualifier(int qualifier)
    {
        _qualifier = qualifier;
    }

    /**
     * Sets the <code>_uris</code> field.
     *
     * @param uris Value for <code>_uris</code>.
     */
    public void setURIs(HashSet uris)
    {
        // The given set is stored as is. Later changes to it change what this wildcard matches.
        _uris = uris;
    }

    /**
     * Sets this object's fields to match those of the Values passed.
     *
     * @param values summary of the values to copy into this object.
     */
    // OVERRIDES: Model.setValues
    public void setValues(Values values)
    {
        super.setValues(values);

        // The defaults and null handling match setFromData, so both sources give the same state.
        _qualifier = values.getInt(KEY_ANY_QUALIFIER, Q_ANY);
        String[] temp = values.getStringArray(KEY_ANY_URIS);
        if (temp != null)
        {
            _uris = new HashSet();

            for (int i = 0; i < temp.length; i++)
            {
                _uris.add(temp[i]);
            }
        }
        else
        {
            _uris = null;
        }

        _processContents  =
                values.getInt(KEY_ANY_PROCESS_CONTENTS, PC_STRICT);
    }

    /**
     * Returns a string array that contains the same values as the
     * given <code>HashSet</code>, or <code>null</code> if it is
     * <code>null</code> or empty. This is used for storing the URI's
     * in an IData instead of a <code>HashSet</code>.
     *
     * @param sources HashSet containing strings to convert.
     */
    String[] toStringArray(HashSet sources)
    {
        String[] result = null;

        // Both null and empty sets give null. Callers cannot tell the two apart from the result.
        if (sources != null && sources.size() != 0)
        {
            result = new String[sources.size()];
            sources.toArray(result);
        }

        return result;
    }

    // No incoming validation.
    void validate(QName[] fields, NodeWorkspace workspace,
                  String baseLocationPath)
    {
    }
}
