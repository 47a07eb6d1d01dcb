/*
 * Represents the argument-free pi() call, which yields the processing-instruction children of the
 * context node through the object model. Only the absence of arguments is checked; dotResultType
 * is not consulted.
 */
package com.wm.lang.xql;

import com.wm.lang.flow.WattEvaluationException;
import com.wm.lang.flow.WattExpressionException;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.List;

class ParsedFunction_pi extends ParsedFunction {
    /**
     * Shared by all instances and returned by getResultType, so each pi() expression reports a
     * node result.
     */
    static int      resultType = TypedValue.TYPE_NODE;
    
    ParsedFunction_pi(List paramList, int dotResultType) throws WattExpressionException {
        super();
        // check parameter list
        if (paramList != null)
            ParsedInvocation.reportInvalidParamCount("pi");
    }
    
    void addToResults(QueryContext cx, ReferenceNode refNode, ResultSet results) throws WattEvaluationException, WMDocumentException { cx.getModel().addPIChildren(refNode.getNode(), results); }
    
    boolean getBoolean(QueryContext cx, ReferenceNode refNode) throws WattEvaluationException, WMDocumentException { return cx.getModel().hasPIChildren(refNode.getNode()); }
    
    int getResultType() { return resultType; }
    
    boolean isRelative() { return true; }
    
    String toXmlString(int indent) { return tab(indent) + "<PI/>\n"; }
    
    String toXqlString() { return "pi()"; }
}
