/*
 * Holds only a token type code; every value accessor throws a WattExpressionException carrying the
 * bundle key for the value kind asked for, so only getType and toString return normally here.
 */
package com.wm.lang.flow;

import com.wm.lang.flow.resources.FlowWattExceptionBundle;

public class ExpressionToken
{
    int type;
    
    public ExpressionToken(int type)
    {
        this.type = type;
    }

    public float getFloat() throws WattExpressionException
    {
        throw new WattExpressionException(
                FlowWattExceptionBundle.class, FlowWattExceptionBundle.NOT_FLOAT, "");
    }

    public int getInteger() throws WattExpressionException
    {
        throw new WattExpressionException(
                FlowWattExceptionBundle.class, FlowWattExceptionBundle.NOT_INTEGER, "");
    }

    public String getString() throws WattExpressionException
    {
        throw new WattExpressionException(
                FlowWattExceptionBundle.class, FlowWattExceptionBundle.NOT_STRING, "");
    }

    public int getType()
    {
        return type;
    }

    /**
     * For type 3 this gives "<ExpressionToken: type=3>".
     */
    public String toString()
    {
        return "<ExpressionToken: type=" + type + ">";
    }
}
