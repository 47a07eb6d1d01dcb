/*
 * Represents the argument-free node() call, which yields every child of the context node. The
 * constructor rejects any argument list and any context that is not a node; addToResults hands the
 * children to the object model, and getBoolean asks whether any exist.
 */
package com.wm.lang.xql;

import com.wm.lang.flow.WattEvaluationException;
import com.wm.lang.flow.WattExpressionException;
import com.wm.lang.xml.WMDocumentException;
import com.wm.lang.xql.resources.XqlExceptionBundle;
import com.wm.util.List;

class ParsedFunction_node extends ParsedFunction {
    
    ParsedFunction_node(List paramList, int dotResultType) throws WattExpressionException {
        super();
        // check parameter list
        if (paramList != null)
            ParsedInvocation.reportInvalidParamCount("node");
        // check result type of context expression (5 = node set)
        if (dotResultType != TypedValue.TYPE_NODE)
            throw new WattExpressionException(XqlExceptionBundle.class, XqlExceptionBundle.NODE_RELATIVE_TO_NODE,"");
    }
    
    void addToResults(QueryContext cx, ReferenceNode refNode, ResultSet results) throws WattEvaluationException, WMDocumentException { cx.getModel().addChildren(refNode.getNode(), results); }
    
    boolean getBoolean(QueryContext cx, ReferenceNode refNode) throws WattEvaluationException, WMDocumentException { return cx.getModel().hasChildren(refNode.getNode()); }
    
    int getResultType() { return TypedValue.TYPE_NODE; }
    
    boolean isRelative() { return true; }
    
    String toXmlString(int indent) { return tab(indent) + "<ANY-NODE/>\n"; }
    
    String toXqlString() { return "node()"; }
}
