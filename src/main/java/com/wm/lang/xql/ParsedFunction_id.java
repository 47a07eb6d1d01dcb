/*
 * Implements id("value"), whose single argument must be a quoted string; evaluation asks the
 * object model for the node with that ID. getBoolean reports whether such a node exists.
 * addToResults adds the node at its own document position, or adds nothing if there is no such
 * node.
 */
package com.wm.lang.xql;

import com.wm.lang.flow.WattEvaluationException;
import com.wm.lang.flow.WattExpressionException;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;
import com.wm.lang.xql.resources.XqlExceptionBundle;
import com.wm.util.List;

class ParsedFunction_id extends ParsedFunction {
	String sParameter;
	ParsedExpression param;
	

	ParsedFunction_id(List paramList, int iDotResult) throws WattExpressionException {
		if (paramList == null || paramList.size() != 1)
			ParsedInvocation.reportInvalidParamCount("id");

		param = (ParsedExpression)paramList.elementAt(0);
		if (!(param instanceof ParsedText))
			throw new WattExpressionException(XqlExceptionBundle.class, XqlExceptionBundle.ID_QUOTED_STRING, "");

		sParameter = ((ParsedText)param).getText();
	}


	int getResultType() {
		return TypedValue.TYPE_NODE; // node
	}


	/**
	 * Not relative, since the lookup is by ID across the model and does not use the reference
	 * node.
	 */
	boolean isRelative() {
		return false;
	}
	

	boolean getBoolean(QueryContext qc, ReferenceNode refNode) throws WattEvaluationException, WMDocumentException {
		return (qc.getModel().getNodeById(qc, sParameter) != null);
	}


	void addToResults(QueryContext qc, ReferenceNode refNode, ResultSet rs) throws WattEvaluationException, WMDocumentException {
		Node node = qc.getModel().getNodeById(qc, sParameter);
		if (node != null)
			rs.addValue(node, node.getPosition());
	}


	String toXqlString() {
		return "id(" + param.toXqlString() + ")";
	}


	String toXmlString(int iTabs) {
		return tab(iTabs) + "<ID>" + "\n" +
		param.toXmlString(iTabs +1) +
		tab(iTabs) + "</ID>" + "\n";
	}
}
