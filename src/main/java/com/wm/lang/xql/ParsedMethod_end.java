package com.wm.lang.xql;

import com.wm.lang.flow.WattEvaluationException;
import com.wm.lang.flow.WattExpressionException;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.List;

/**
 * Parser for end method.
 *
 */

class ParsedMethod_end extends ParsedMethod {

	/*constants */
	static final Boolean trueBoolean=new Boolean(true);
	static final Boolean falseBoolean=new Boolean(false);

	/**
	 * Constructor.
	 *
	 */

	ParsedMethod_end(
		ParsedExpression	leftOperand,
		List		parameterList,
		int			targetType) throws WattExpressionException {
		// End takes no parameters; any non-null list has at least one.
		super(leftOperand,targetType);
		/* Check for proper parameter count */
		if (parameterList!=null) reportInvalidParamCount(METHOD_END);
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
		int				ds, ii;
		if (leftOperand!=null) {
			from=leftOperand.getResults(cx,referenceNode);
			ds=from.getSize();
			// The loop leaves ii at ds-1, so the last item gets true; for example ds=3 gives
			// false, false, true. With ds=0 nothing is added.
			for (ii=0;ii<(ds-1);ii++) resultSet.addValue(falseBoolean,from.getPosition(ii));
			if (ds!=0) resultSet.addValue(trueBoolean,from.getPosition(ii));
		} else {
			// Without an operand the result is true only for the last node of the reference set,
			// for example index 3 in a set of size 4.
			if (referenceNode.getIndex()==(referenceNode.getSetSize()-1)) {
				resultSet.addValue(trueBoolean,referenceNode.getPosition());
			} else resultSet.addValue(falseBoolean,referenceNode.getPosition());
		}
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
		ReferenceNode		referenceNode
	) throws		WattEvaluationException,	
	WMDocumentException {
		ResultSet			from;
		if (leftOperand==null) {
			if (referenceNode.getIndex()==(referenceNode.getSetSize()-1)) return true;
		} else {
			// With an operand this is true whenever the operand has any result, not only for its
			// last item.
			from=leftOperand.getResults(cx,referenceNode);
			if (from.getSize()!=0) return true;
		}
		return false;
	}

	/**
	 * Returns the type of the result returned from a query by this expression.
	 *
	 * @return the result type.
	 */

	int getResultType() {
		return TypedValue.TYPE_BOOLEAN;
	}

	/**
	 * Returns a string representation of this object as an XML expression.
	 *
	 * @param depth is the source depth.
	 *
	 * @return the string representation.
	 */

	String toXmlString(int depth) {
		String			from;
		from=ParsedExpression.tab(depth)+"<END/>\n";
		return from;
	}

	/**
	 * Returns a string representation of this object as an XQL expression.
	 *
	 * @return the string representation.
	 */

	String toXqlString() { return getOperandXql()+METHOD_END+"()"; }

}
