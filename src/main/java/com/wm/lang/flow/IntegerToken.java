/*
 * Pairs a token type, held by ExpressionToken, with a primitive int value that getInteger returns
 * and toString prints beside the type.
 */
package com.wm.lang.flow;

/**
 * An ExpressionToken that carries an int.
 */
public class IntegerToken extends ExpressionToken
{
    int value;

    public IntegerToken(int type, int value)
    {
        super(type);
        this.value = value;
    }

    public int getInteger()
    {
        return value;
    }

    public String toString()
    {
        return "<IntegerToken: type=" + getType() + ", value=" + value + ">";
    }
}
