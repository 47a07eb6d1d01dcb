/*
 * Represents region(start, end) and region(start, includeStart, end, includeEnd). The constructor
 * accepts two or four arguments and requires a node context and node-typed start and end
 * expressions. At evaluation both bounds are computed from the same reference point, and each must
 * yield at most one node. The context node, the two bound nodes and an include flag for each then
 * go to the object model, which either adds a region node (addToResults) or reports whether the
 * region exists (getBoolean). When the flags are omitted, both bounds count as included.
 */
package com.wm.lang.xql;

import com.wm.lang.flow.WattEvaluationException;
import com.wm.lang.flow.WattExpressionException;
import com.wm.lang.xml.WMDocumentException;
import com.wm.lang.xql.resources.XqlExceptionBundle;
import com.wm.util.List;

class ParsedFunction_region extends ParsedFunction {
    ParsedExpression    start;
    /**
     * includeStart and includeEnd are either both null (two-argument form) or both set
     * (four-argument form), and evaluation and toXqlString rely on that pairing.
     */
    ParsedExpression    includeStart;
    ParsedExpression    end;
    ParsedExpression    includeEnd;
    
    ParsedFunction_region(List paramList, int dotResultType) throws WattExpressionException {
        super();
        // check parameter list
        if (paramList == null)
            ParsedInvocation.reportInvalidParamCount("region");
        // In the two-argument form the list is start, end; in the four-argument form each include
        // flag follows its bound, giving start, includeStart, end, includeEnd.
        if (paramList.size() == 2) {
            start = (ParsedExpression)paramList.elementAt(0);
            end = (ParsedExpression)paramList.elementAt(1);
        } else if (paramList.size() == 4) {
            start = (ParsedExpression)paramList.elementAt(0);
            includeStart = (ParsedExpression)paramList.elementAt(1);
            end = (ParsedExpression)paramList.elementAt(2);
            includeEnd = (ParsedExpression)paramList.elementAt(3);
        } else {
            ParsedInvocation.reportInvalidParamCount("region");
        }
        // check result type of context expression (5 = node set)
        if (dotResultType != TypedValue.TYPE_NODE)
            throw new WattExpressionException(XqlExceptionBundle.class, XqlExceptionBundle.REGION_RELATIVE_TO_NODE,"");
        // start and end arguments must return nodes
        if ((start.getResultType() != TypedValue.TYPE_NODE) ||
                (end.getResultType() != TypedValue.TYPE_NODE))
            throw new WattExpressionException(XqlExceptionBundle.class, XqlExceptionBundle.REGION_MUST_RETURN_NODE,"");
    }
    
    void addToResults(QueryContext cx, ReferenceNode refNode, ResultSet results) throws WattEvaluationException, WMDocumentException {
        // get results of start and end areas
        ReferenceNode savedRefNode = cx.getReferenceNode();
        // refNode's current members are copied into a reference node taken from the context,
        // because evaluating start may change refNode; restoring from that copy before each later
        // sub-expression lets end and both flags see the same reference point as start.
        refNode.getMembers(savedRefNode);
        ResultSet startResults = start.getResults(cx, refNode);
        refNode.setMembers(savedRefNode);
        ResultSet endResults = end.getResults(cx, refNode);
        // An empty start or end means there is no region: nothing is added, but the borrowed
        // reference node is still handed back below.
        if (startResults.getSize() == 0 || endResults.getSize() == 0) {
            // no region nodes to add
        } else {
            // Runs only when both sets are non-empty, so afterwards each set holds exactly one
            // node and getValue(0) is that node.
            verifyResults(startResults, endResults);
            if (includeStart==null || includeEnd==null) {
                // if includeStart and includeEnd are not specified we
                // set them both to true
                cx.getModel().addRegionNode(refNode.getNode(),
                        startResults.getValue(0), true,
                        endResults.getValue(0), true, results);
            } else {
                // get include start flag
                refNode.setMembers(savedRefNode);
                // Flags are evaluated only in the four-argument form, each from the restored
                // reference point.
                boolean sibFlag = includeStart.getBoolean(cx, refNode);
                // get include end flag
                refNode.setMembers(savedRefNode);
                boolean eibFlag = includeEnd.getBoolean(cx, refNode);
                cx.getModel().addRegionNode(refNode.getNode(),
                        startResults.getValue(0), sibFlag,
                        endResults.getValue(0), eibFlag, results);
            }
        }
        // Returns the reference node that was obtained from the context at the start of the call.
        cx.putReferenceNode(savedRefNode);
    }
    
    boolean getBoolean(QueryContext cx, ReferenceNode refNode) throws WattEvaluationException, WMDocumentException {
        // get results of start and end areas
        ReferenceNode savedRefNode = cx.getReferenceNode();
        refNode.getMembers(savedRefNode);
        ResultSet startResults = start.getResults(cx, refNode);
        refNode.setMembers(savedRefNode);
        ResultSet endResults = end.getResults(cx, refNode);
        // Stays false when either bound finds nothing; otherwise it takes the object model's
        // containsRegion answer, using the same flags as addToResults.
        boolean status = false;
        if (startResults.getSize() == 0 || endResults.getSize() == 0) {
            // no region to look for
        } else {
            verifyResults(startResults, endResults);
            if (includeStart==null || includeEnd==null) {
                // if includeStart and includeEnd are not specified we
                // set them both to true
                status = cx.getModel().containsRegion(refNode.getNode(),
                        startResults.getValue(0), true,
                        endResults.getValue(0), true);
            } else {
                // get include start flag
                refNode.setMembers(savedRefNode);
                boolean sibFlag = includeStart.getBoolean(cx, refNode);
                // get include end flag
                refNode.setMembers(savedRefNode);
                boolean eibFlag = includeEnd.getBoolean(cx, refNode);
                status = cx.getModel().containsRegion(refNode.getNode(),
                        startResults.getValue(0), sibFlag,
                        endResults.getValue(0), eibFlag);
            }
        }
        cx.putReferenceNode(savedRefNode);
        return status;
    }
    
    int getResultType() { return TypedValue.TYPE_NODE; }
    
    boolean isRelative() { return true; }
    
    String toXmlString(int indent) {
        StringBuffer sb = new StringBuffer();
        sb.append(tab(indent) + "<REGION>\n");
        sb.append(tab(indent+1) + "<START>\n");
        sb.append(start.toXmlString(indent+2));
        sb.append(tab(indent+1) + "</START>\n");
        if (includeStart != null) {
            sb.append(tab(indent+1) + "<INCLUDE-START>\n");
            sb.append(includeStart.toXmlString(indent+2));
            sb.append(tab(indent+1) + "</INCLUDE-START>\n");
        }
        sb.append(tab(indent+1) + "<END>\n");
        sb.append(end.toXmlString(indent+2));
        sb.append(tab(indent+1) + "</END>\n");
        if (includeEnd != null) {
            sb.append(tab(indent+1) + "<INCLUDE-END>\n");
            sb.append(includeEnd.toXmlString(indent+2));
            sb.append(tab(indent+1) + "</INCLUDE-END>\n");
        }
        sb.append(tab(indent) + "</REGION>\n");
        return sb.toString();
    }
    
    String toXqlString() {
        // Testing includeStart alone is enough because the include flags are set together;
        // four-argument calls print all four arguments in their written order.
        if (includeStart == null)
            return "region("+start.toXqlString()+", "+end.toXqlString()+")";
        return "region("+start.toXqlString()+", "+includeStart.toXqlString()+", "+end.toXqlString()+", "+includeEnd.toXqlString()+")";
    }
    
    /**
     * Enforces a single start node and a single end node: a start expression that matches two
     * nodes throws before any region lookup, while zero nodes is handled by the callers.
     */
    void verifyResults(ResultSet startResults, ResultSet endResults) throws WattEvaluationException {
        if (startResults.getSize() > 1)
            throw new WattEvaluationException(XqlExceptionBundle.class, XqlExceptionBundle.REGION_NO_MUPTIPLE_START,"");
        if (endResults.getSize() > 1)
            throw new WattEvaluationException(XqlExceptionBundle.class, XqlExceptionBundle.REGION_NO_MUPTIPLE_END,"");
    }
}
