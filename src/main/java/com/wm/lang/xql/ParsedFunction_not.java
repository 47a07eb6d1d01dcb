/*
 * Represents not(expr), the logical negation of a single sub-expression. The stored parameter is
 * evaluated as a boolean and inverted; addToResults wraps that same answer as a Boolean value, and
 * relativity and printing both defer to the parameter.
 */
package com.wm.lang.xql;

import com.wm.lang.flow.WattEvaluationException;
import com.wm.lang.flow.WattExpressionException;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.List;

class ParsedFunction_not extends ParsedFunction {
    ParsedExpression    parameter;
    
    ParsedFunction_not(List paramList, int dotResultType) throws WattExpressionException {
        super();
        // check parameter list
        if (paramList == null || paramList.size() != 1)
            ParsedInvocation.reportInvalidParamCount("not");
        parameter = (ParsedExpression)paramList.elementAt(0);
    }
    
    /**
     * The result is tagged with the reference node's position, so not(x) evaluated at position 3
     * yields one Boolean stored at position 3.
     */
    void addToResults(QueryContext cx, ReferenceNode refNode, ResultSet results) throws WattEvaluationException, WMDocumentException { results.addValue(new Boolean(getBoolean(cx, refNode)), refNode.getPosition()); }
    
    boolean getBoolean(QueryContext cx, ReferenceNode refNode) throws WattEvaluationException, WMDocumentException { return ! parameter.getBoolean(cx, refNode); }
    
    int getResultType() { return TypedValue.TYPE_BOOLEAN; }
    
    boolean isRelative() { return parameter.isRelative(); }
    
    String toXmlString(int indent) {
        StringBuffer sb = new StringBuffer();
        sb.append(tab(indent) + "<NOT>\n");
        sb.append(parameter.toXmlString(indent+1));
        sb.append(tab(indent) + "</NOT>\n");
        return sb.toString();
    }
    
    String toXqlString() { return "not("+parameter.toXqlString()+")"; }
}
