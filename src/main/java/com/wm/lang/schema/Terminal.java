package com.wm.lang.schema;

import com.wm.util.QName;

/**
 * A grammar symbol named by a QName; the base of <code>NonTerminal</code>.
 */
public class Terminal extends Symbol
{
    public Terminal(QName id, boolean terminal)
    {
        super(id, terminal);
    }
}
