package com.wm.lang.flow;

import com.wm.lang.flow.resources.FlowWattExceptionBundle;

/**
 * A base token carries only a type. Every value getter throws WattExpressionException, so a token
 * that holds a value must override the matching getter.
 */
public class ExpressionToken
{
    int type;
    
    /**
     * Filled on first use by the getters. Concurrent first uses only repeat the lookup.
     */
    static Class flowWattExceptionBundleClass;

    public ExpressionToken(int type)
    {
        this.type = type;
    }

    static Class classForName(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            // Rethrown as an Error so the getters need not declare ClassNotFoundException.
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

    public float getFloat() throws WattExpressionException
    {
        throw new WattExpressionException(
                flowWattExceptionBundleClass != null? flowWattExceptionBundleClass : (
                    flowWattExceptionBundleClass = classForName("com.wm.lang.flow.resources.FlowWattExceptionBundle") 
                ), FlowWattExceptionBundle.NOT_FLOAT, "");
    }

    public int getInteger() throws WattExpressionException
    {
        throw new WattExpressionException(
                flowWattExceptionBundleClass != null? flowWattExceptionBundleClass : (
                    flowWattExceptionBundleClass = classForName("com.wm.lang.flow.resources.FlowWattExceptionBundle") 
                ), FlowWattExceptionBundle.NOT_INTEGER, "");
    }

    public String getString() throws WattExpressionException
    {
        throw new WattExpressionException(
                flowWattExceptionBundleClass != null? flowWattExceptionBundleClass : (
                    flowWattExceptionBundleClass = classForName("com.wm.lang.flow.resources.FlowWattExceptionBundle") 
                ), FlowWattExceptionBundle.NOT_STRING, "");
    }

    public int getType()
    {
        return type;
    }

    public String toString()
    {
        return "<ExpressionToken: type=" + type + ">";
    }
}
