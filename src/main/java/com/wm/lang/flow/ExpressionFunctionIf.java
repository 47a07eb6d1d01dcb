package com.wm.lang.flow;

/**
 * A function that condition expressions can call by the name it was registered under
 * (ExpressionEvaluator.registerFunction). The arguments come in the order written.
 */
public interface ExpressionFunctionIf
{
	Object function(Object[] args);
}
