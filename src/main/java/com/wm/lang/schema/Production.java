package com.wm.lang.schema;

/**
 * A production of the left-factored content model grammar: a non-terminal and its
 * alternatives, each a <code>Symbol[]</code>.
 *
 * @see Model
 */
class Production
{
    Symbol nonTerminal;
    Object[] alternatives;

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(nonTerminal).append(" ->");
        for (int i = 0; alternatives != null && i < alternatives.length; i++)
        {
            if (i > 0)
                sb.append(" |");
            Symbol[] alternative = (Symbol[])alternatives[i];
            for (int j = 0; j < alternative.length; j++)
                sb.append(' ').append(alternative[j]);
        }
        return sb.toString();
    }
}
