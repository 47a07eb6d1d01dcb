package com.wm.lang.schema;

import com.wm.lang.schema.util.HashSet;
import com.wm.lang.schema.util.Iterator;
import com.wm.util.QName;
import com.wm.util.QNameComparable;

/**
 * <code>AnySymbol</code> is a specialized Symbol class that
 * represents anything. Used for LF productions.
 *
 * NB This symbol class makes the assumption that only
 * <code>equals</code> will be used.
 *
 * @see Any
 */
class AnySymbol extends Symbol implements QNameComparable
{
    /** Value of namespace qualification. */
    int _qualifier;

    /** List of URI's stored in a hash set. */
    HashSet _uris;

    /** Value of process contents. */
    int _processContents;

    /**
     * Constructs a wildcard symbol.
     *
     * @param id Object which represents the symbol.
     */
    protected AnySymbol(Object id, int qualifier, HashSet uris, int processContents)
    {
        // The qualifier, URIs and process contents are the only fields used to compare two
        // wildcard symbols.
        super(id, true);
        _qualifier = qualifier;
        _uris = uris;
        _processContents = processContents;
    }

    /**
     * Two sets are equal when they have the same size and every element of one is in the other. A
     * null set counts as size -1, so null and an empty set are never equal.
     */
    private boolean areTheyEqual(HashSet one, HashSet two)
    {
        if (one == two)
            return true;

        int size1 = -1;
        int size2 = -1;

        if (one != null)
            size1 = one.size();

        if (two != null)
            size2 = two.size();

        if (size1 == size2)
        {
            Iterator iter = one.iterator();
            while (iter.hasNext())
            {
                Object val = iter.next();
                if (!two.contains(val))
                    return false;
            }
        }
        else
            return false;

        return true;
    }

    void contribute(QName incoming)
    {
        // The incoming name must be a QNamePacket, or the cast throws ClassCastException. The
        // packet is marked as matched by a wildcard and takes this wildcard's process contents.
        QNamePacket basePkt = (QNamePacket)incoming;
        basePkt.setMatchedByAny(true);
        basePkt.setProcessContents(_processContents);
    }

    /**
     * Create a wildcard <code>Symbol</code> from a given ID.
     *
     * @param qualifier namespace qualification.
     * @param uris list of namespace URI's stored in a hash set.
     */
    static final Symbol createAny(Object id, int qualifier, HashSet uris, int processContents)
    {
        return new AnySymbol(id, qualifier, uris, processContents);
    }

    public boolean equals(Object rhs)
    {
        if (this == rhs)
        {
            return true;
        }
        if (rhs instanceof QName)
        {
            // The END marker is never matched by a wildcard, whatever its namespace.
            if (rhs == QName.END)
                return false;

            QName qname = (QName)rhs;
            return this.matches(qname);
        }
        if (rhs instanceof AnySymbol)
        {
            AnySymbol inAny = (AnySymbol)rhs;
            // The label id is ignored here. This lets the wildcard search in Any.computeLFGrammar
            // reuse a symbol made under another sequence number.
            if (inAny._qualifier == _qualifier && inAny._processContents == _processContents && areTheyEqual(inAny._uris, _uris))
                return true;

        }
        else if (rhs instanceof Symbol)
        {
            // Other symbols are compared by their id, which must be a QName or the cast throws
            // ClassCastException.
            Symbol inSym = (Symbol)rhs;
            QName qname = (QName)inSym.getID();
            return this.equals(qname);
        }
        return false;
    }

    public boolean isWildCard()
    {
        return true;
    }

    /**
     * Returns <code>true</code> if the namespace of the given name
     * is accepted by this wildcard.
     *
     * @param symbol Name to check for match.
     * @return <code>true</code> if the name matches.
     */
    private boolean matches(QName symbol)
    {
        if (_qualifier == Any.Q_ANY)
            return true;

        String ns = symbol.getNamespace();

        // As in Any.matches, a missing namespace is looked up under the UNQUALIFIED placeholder.
        if (ns == null)
        {
            ns = Any.UNQUALIFIED;
        }

        if (_qualifier == Any.Q_NOT)
        {
            return _uris == null || !_uris.contains(ns);
        }
        if (_qualifier == Any.Q_SPECIFIC)
        {
            return _uris != null && _uris.contains(ns);
        }

        return false;
    }
}
