package com.wm.lang.xql;

import com.wm.lang.flow.WattEvaluationException;
import com.wm.lang.flow.WattExpressionException;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.List;

/**
 * Parser for index method.
 *
 */

class ParsedMethod_index extends ParsedMethod {

	/**
	 * Constructor.
	 *
	 */

	ParsedMethod_index(
		ParsedExpression	leftOperand,
		List		parameterList,
		int			targetType
	) throws WattExpressionException {
		super(leftOperand,targetType);
		// Check for proper parameter count
		if (parameterList!=null) reportInvalidParamCount(METHOD_INDEX);
	}

	/**
	 * Add reference node results to result set provided by iteration over
	 * left operand
	 *
	 * @param cx is the query context.
	 *
	 * @param referenceNode is the contextual reference node.
	 *
	 * @param resultSet is the result set to which results are added.
	 *
	 * @exception WattEvaluationException on evaluation error.
	 */

	void addToResults(
		QueryContext			cx,
		ReferenceNode		referenceNode,
		ResultSet			resultSet
	) throws WattEvaluationException, WMDocumentException {
		ResultSet			from;
		int				ds;
		if (leftOperand!=null) {
			from=leftOperand.getResults(cx,referenceNode);
			ds=from.getSize();
			// Indices are zero-based positions within the operand result, each kept at its source
			// item's position; an empty operand adds nothing.
			for (int ii=0;ii<ds;ii++) resultSet.addValue(new Integer(ii),from.getPosition(ii));
			return;
		}
		// Without an operand the reference node's own index in its set is reported.
		resultSet.addValue(new Integer(referenceNode.getIndex()),referenceNode.getPosition());
	}

	/**
	 * Obtain the result of a boolean evaluation of the parsed expression.
	 *
	 * @param cx is the query context.
	 *
	 * @param referenceNode is the contextual reference node.
	 *
	 * @return true if the result is true; false otherwise.
	 *
	 * @exception WattEvaluationException on evaluation error.
	 */

	boolean getBoolean(
		QueryContext			cx,
		ReferenceNode		referenceNode)
		throws WattEvaluationException, WMDocumentException {
		ResultSet			from;
		// True without an operand even when the index is 0, since an index always exists.
		if (leftOperand==null) return true;
		from=leftOperand.getResults(cx,referenceNode);
		// With an operand the result is true only if the operand produced at least one item.
		if (from.getSize()!=0) return true;
		return false;
	}

	/**
	 * Returns the type of the result returned from a query by this expression.
	 *
	 * @return the result type.
	 */

	int getResultType() { return TypedValue.TYPE_INTEGER; }

	/**
	 * Returns a string representation of this object as an XML expression.
	 *
	 * @param depth is the source depth.
	 *
	 * @return the string representation.
	 */

	String toXmlString(int depth) {
		String			from;
		from=ParsedExpression.tab(depth)+"<INDEX/>\n";
		return from;
	}

	/**
	 * Returns a string representation of this object as an XQL expression.
	 *
	 * @return the string representation.
	 */

	String toXqlString() { return getOperandXql()+METHOD_INDEX+"()"; }

}
