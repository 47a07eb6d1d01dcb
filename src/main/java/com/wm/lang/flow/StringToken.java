package com.wm.lang.flow;

/**
 * An ExpressionToken that carries a String, such as a name or a text literal.
 */
public class StringToken extends ExpressionToken
{
    String value;

    public StringToken(int type, String value)
    {
        super(type);
        this.value = value;
    }

    public String getString()
    {
        return value;
    }

    public String toString()
    {
        return "<StringToken: type=" + getType() + ", value=" + value + ">";
    }
}
