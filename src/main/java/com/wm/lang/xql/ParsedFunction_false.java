/*
 * Implements false(), which takes no arguments and always yields Boolean false. The value is
 * available as a boolean and as a shared one-entry result set built once when the class loads.
 */
package com.wm.lang.xql;

import com.wm.lang.flow.WattEvaluationException;
import com.wm.lang.flow.WattExpressionException;
import com.wm.util.List;

class ParsedFunction_false extends ParsedFunction {
	/**
	 * One instance is shared by all evaluations, so every caller of getResults receives this same
	 * set.
	 */
	static ResultSet constantResult = new ResultSet(2);
	static Boolean booleanObject = new Boolean(false);

	static {
		constantResult.addValue(booleanObject, 0);
	}


	ParsedFunction_false(List paramList, int iDotResult) throws WattExpressionException {
		if (paramList != null)
			ParsedInvocation.reportInvalidParamCount("false");
	}


	int getResultType() {
		return TypedValue.TYPE_BOOLEAN; // boolean
	}


	ResultSet getResults(QueryContext qc, ReferenceNode refNode) {
		return constantResult;
	}


	void addToResults(QueryContext qc, ReferenceNode refNode, ResultSet rs) throws WattEvaluationException {
		rs.addValue(booleanObject, 0);
	}

	boolean isRelative() {
		return true;
	}


	boolean getBoolean(QueryContext qc, ReferenceNode refNode) throws WattEvaluationException {
		return false;
	}


	String toXqlString() {
		return "false()";
	}


	String toXmlString(int iTabs) {
		return tab(iTabs) + "<false/>" + "\n";
	}
}
