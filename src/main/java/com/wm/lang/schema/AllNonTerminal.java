package com.wm.lang.schema;

import com.wm.lang.schema.util.HashSet;
import com.wm.util.QName;

import java.util.Vector;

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
     * Names already seen by this non-terminal; null in the grammar's own symbol.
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

    /**
     * Takes the next child of the all group from the incoming name: a child not seen yet goes
     * on the stack above this symbol; any other name ends the group once every required child
     * has been seen. A repeated child, or an end with a required child missing, leaves the
     * stack as it is, which stops the parse there. The symbol in the grammar has no bag: each
     * pass through the group works on a copy with its own.
     */
    public void pushProduction(QName schemaKey, NodeWorkspace workspace)
    {
        AllNonTerminal state = this;
        if (_bag == null)
        {
            state = new AllNonTerminal((QName)_id, _owner);
            state._bag = new HashSet();
        }
        Vector children = ((ComplexModel)_owner)._children;
        for (int i = 0; i < children.size(); i++)
        {
            Model child = (Model)children.elementAt(i);
            if (child.getSymbol().equals(schemaKey))
            {
                if (state.lookupInBag(child.getSymbol()))
                    return;
                state.dropIntoBag(child.getSymbol());
                workspace.stack.pop();
                workspace.stack.push(state);
                workspace.stack.push(child.getStartSymbol());
                return;
            }
        }
        for (int i = 0; i < children.size(); i++)
        {
            Model child = (Model)children.elementAt(i);
            if (child.getMinOccurs() > 0 && !state.lookupInBag(child.getSymbol()))
                return;
        }
        workspace.stack.pop();
    }

}
