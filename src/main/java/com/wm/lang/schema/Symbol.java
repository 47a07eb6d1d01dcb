package com.wm.lang.schema;

import com.wm.util.QName;

/**
 * A grammar symbol of the LL(1) content model parser. Terminals carry the QName of an
 * element, non-terminals a generated name such as "S3". <code>NULL</code> stands for the
 * empty string (epsilon).
 *
 * @see Model
 * @see Production
 */
class Symbol
{
    /** The empty string; Symbol.create(null, ...) returns it. */
    static final Symbol NULL = new Symbol(null, true);

    /** Index of the production of this non-terminal in the grammar. */
    int grammarIndex;

    /** Row (non-terminal) or column (terminal) of this symbol in the parsing table. */
    int parsingTableIndex;

    Object _id;
    boolean _isTerminal;

    /**
     * @param id the name of the symbol, a QName for element terminals.
     * @param terminal whether the symbol is a terminal.
     */
    protected Symbol(Object id, boolean terminal)
    {
        _id = id;
        _isTerminal = terminal;
    }

    /**
     * Creates a symbol; a null id gives <code>NULL</code>.
     */
    static final Symbol create(Object id, boolean terminal)
    {
        if (id == null)
            return NULL;
        return new Symbol(id, terminal);
    }

    /**
     * Called when this terminal has matched the incoming name. Only wildcards record anything.
     */
    void contribute(QName incoming)
    {
    }

    /**
     * A symbol equals itself, a symbol with an equal id, or (for a terminal) the QName it names.
     */
    public boolean equals(Object rhs)
    {
        if (this == rhs)
            return true;
        if (_id == null || rhs == null)
            return false;
        if (rhs instanceof Symbol)
            return _id.equals(((Symbol)rhs)._id);
        if (rhs instanceof QName)
            return _isTerminal && _id.equals(rhs);
        return false;
    }

    Object getID()
    {
        return _id;
    }

    public int hashCode()
    {
        return (_id == null) ? 0 : _id.hashCode();
    }

    boolean isTerminal()
    {
        return _isTerminal;
    }

    public boolean isWildCard()
    {
        return false;
    }

    public String toString()
    {
        return (this == NULL) ? "<e>" : String.valueOf(_id);
    }
}
