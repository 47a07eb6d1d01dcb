package com.wm.lang.xql;

import com.wm.lang.flow.WattExpressionException;
import com.wm.util.List;

/**
 * Parser for namespace method.
 *
 */

class ParsedMethod_namespace extends ParsedMethod {

	/**
	 * Constructor.
	 *
	 */

	ParsedMethod_namespace(
		ParsedExpression	leftOperand,
		List		parameterList,
		int			targetType
	) throws WattExpressionException {
		// Namespace takes no parameters; any non-null list has at least one.
		super(leftOperand,targetType);
		// Check for proper parameter count
		if (parameterList!=null) reportInvalidParamCount(METHOD_NAMESPACE);
	}

	/**
	 * Returns the type of the result returned from a query by this method.
	 *
	 * @return the result type.
	 */

	int getResultType() { return TypedValue.TYPE_STRING; }

	/**
	 * Get the result value derived from the specified model and
	 * object (node, attribute, etc.)
	 *
	 * @param model is the document model.
	 *
	 * @param object is the document object (node, attribute, etc)
	 *
	 * @return the result value derived from the specified model and
	 * object.
	 */

	Object getValue(ObjectModel model, Object object) {
		// Target type 6 reads the attribute namespace URI; every other accepted type reads the
		// node namespace URI.
		if (targetType==6) return model.getAttributeNamespaceUri(object);
		else return model.getNodeNamespaceUri(object);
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
		from=ParsedExpression.tab(depth)+"<NAMESPACE/>\n";
		return from;
	}

	/**
	 * Returns a string representation of this object as an XQL expression.
	 *
	 * @return the string representation.
	 */

	String toXqlString() { return getOperandXql()+METHOD_NAMESPACE+"()"; }

}
