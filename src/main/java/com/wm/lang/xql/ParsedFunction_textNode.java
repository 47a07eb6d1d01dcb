/*
 * Represents the argument-free textnode() call, which yields the text children of the context node
 * through the object model. The constructor rejects any argument list and any context that is not
 * a node; getBoolean only asks whether such a child exists.
 */
package com.wm.lang.xql;

import com.wm.lang.flow.WattEvaluationException;
import com.wm.lang.flow.WattExpressionException;
import com.wm.lang.xml.WMDocumentException;
import com.wm.lang.xql.resources.XqlExceptionBundle;
import com.wm.util.List;

class ParsedFunction_textNode extends ParsedFunction {
    
    ParsedFunction_textNode(List paramList, int dotResultType) throws WattExpressionException {
        super();
        // check parameter list
        if (paramList != null)
            ParsedInvocation.reportInvalidParamCount("textnode");
        // check result type of context expression (5 = node set)
        if (dotResultType != TypedValue.TYPE_NODE)
            throw new WattExpressionException(XqlExceptionBundle.class, XqlExceptionBundle.TEXTNODE_RELATIVE_TO_NODE,"");
    }
    
    void addToResults(QueryContext cx, ReferenceNode refNode, ResultSet results) throws WattEvaluationException, WMDocumentException { cx.getModel().addTextChildren(refNode.getNode(), results); }
    
    boolean getBoolean(QueryContext cx, ReferenceNode refNode) throws WattEvaluationException, WMDocumentException { return cx.getModel().hasTextChildren(refNode.getNode()); }
    
    int getResultType() { return TypedValue.TYPE_NODE; }
    
    boolean isRelative() { return true; }
    
    String toXmlString(int indent) { return tab(indent) + "<TEXT-NODE/>\n"; }
    
    String toXqlString() { return "textnode()"; }
}
