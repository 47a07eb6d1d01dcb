/*
 * Pairs a token type, held by ExpressionToken, with a Float value that getFloat unboxes and
 * toString prints beside the type.
 */
package com.wm.lang.flow;

/**
 * An ExpressionToken that carries a float.
 */
public class FloatToken extends ExpressionToken
{
    Float value;

    public FloatToken(int type, Float value)
    {
        super(type);
        this.value = value;
    }

    public float getFloat()
    {
        return value.floatValue();
    }

    public String toString()
    {
        return "<FloatToken: type=" + getType() + ", value=" + value + ">";
    }
}
