package com.wm.lang.xql;

import com.wm.lang.flow.WattEvaluationException;
import com.wm.lang.flow.WattExpressionException;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.List;

/**
 * Parser for count method.
 *
 */

class ParsedMethod_count extends ParsedMethod {

	/**
	 * Constructor.
	 */

	ParsedMethod_count(
		ParsedExpression	leftOperand,
		List	parameterList,
		int		targetType
	) throws WattExpressionException {
		// Count takes no parameters; any non-null list has at least one.
		super(leftOperand,targetType);
		// Check for proper parameter count
		if (parameterList!=null) reportInvalidParamCount(METHOD_COUNT);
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
	int				ii;
		if (leftOperand==null) {
			// Without an operand the count is always 0; exactly one value is added, at position 0,
			// in either branch.
			resultSet.addValue(new Integer(0),0);
			}
		else {
			// Counts the operand's whole result set, for example 3 matched items give a single
			// value 3 rather than one value per item.
			ii=leftOperand.getResults(cx,referenceNode).getSize();
			resultSet.addValue(new Integer(ii),0);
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
		// Always true, even when the count is 0, because a count value always exists.
		return true;
	}

	/**
	 * Returns the type of the result returned from a query by this expression.
	 *
	 * @return the result type.
	 */

	int getResultType() {
		return TypedValue.TYPE_INTEGER;
	}

	/**
	 * Indicate whether this expression has path context. Count is path relative
	 * only if its operand is path relative.
	 *
	 * @return true if the method is path relative; false
	 * otherwise
	 */

	boolean isRelative() { return leftOperand!=null && leftOperand.isRelative() ; }

	/**
	 * Returns a string representation of this object as an XML expression.
	 *
	 * @param depth is the source depth.
	 *
	 * @return the string representation.
	 */

	String toXmlString(int depth) {
		String			from;
		from=ParsedExpression.tab(depth)+"<COUNT/>\n";
		return from;
	}

	/**
	 * Returns a string representation of this object as an XQL expression.
	 *
	 * @return the string representation.
	 */

	String toXqlString() { return getOperandXql()+METHOD_COUNT+"()"; }

}
