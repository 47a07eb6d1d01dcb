/*
 * Represents the constant true() call, whose value never depends on the context. One shared
 * Boolean and one prebuilt result set serve every instance.
 */
package com.wm.lang.xql;

import com.wm.lang.flow.WattEvaluationException;
import com.wm.lang.flow.WattExpressionException;
import com.wm.util.List;

class ParsedFunction_true extends ParsedFunction {
    /**
     * Built once in the static block below and returned by getResults to every caller, so all
     * true() expressions share the same set object.
     */
    static ResultSet    constantResult = new ResultSet(2);
    static Boolean      booleanObject = new Boolean(true);
    static {
        constantResult.addValue(booleanObject, 0);
    }

    ParsedFunction_true(List paramList, int dotResultType) throws WattExpressionException {
        super();
        // check parameter list
        if (paramList != null)
            ParsedInvocation.reportInvalidParamCount("true");
    }

    /**
     * Position 0 is used whatever the reference node, which matches the prebuilt set.
     */
    void addToResults(QueryContext cx, ReferenceNode refNode, ResultSet results) throws WattEvaluationException { results.addValue(booleanObject, 0); }

    boolean getBoolean(QueryContext cx, ReferenceNode refNode) throws WattEvaluationException { return true; }

    int getResultType() { return TypedValue.TYPE_BOOLEAN; }

    ResultSet getResults(QueryContext cx, ReferenceNode refNode) { return constantResult; }

    boolean isRelative() { return true; }

    String toXmlString(int indent) { return tab(indent) + "<true/>\n"; }

    String toXqlString() { return "true()"; }
}
