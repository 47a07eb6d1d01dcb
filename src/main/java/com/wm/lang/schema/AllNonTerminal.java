package com.wm.lang.schema;

import com.wm.lang.schema.util.HashSet;
import com.wm.util.QName;

/**
 * <code>AllNonTerminal</code> is the non-terminal symbol for an
 * <code>xsd:all</code> model group. It keeps a bag of the names
 * already seen.
 *
 * @see Symbol
 * @see NonTerminal
 */
public class AllNonTerminal extends NonTerminal
{

    /**
     * Names already seen by this non-terminal. The bag is only added to and queried here.
     */
    HashSet _bag;

    public AllNonTerminal(QName name, Model production)
    {
        super(name, production);
    }

    /**
     * Records that id has been seen. Adding the same name again leaves the bag unchanged.
     */
    public void dropIntoBag(QName id)
    {
        _bag.add(id);
    }

    public boolean lookupInBag(QName id)
    {
        return _bag.contains(id);
    }

    public void pushProduction(QName schemaKey, NodeWorkspace workspace)
    {

	}

}
