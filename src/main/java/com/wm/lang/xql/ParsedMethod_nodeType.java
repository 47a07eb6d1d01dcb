package com.wm.lang.xql;

import com.wm.lang.flow.WattExpressionException;
import com.wm.util.List;

/**
 * Parser for nodetype method.
 *
 */

class ParsedMethod_nodeType extends ParsedMethod {

	/**
	 * Constructor.
	 *
	 */

	ParsedMethod_nodeType(
		ParsedExpression	leftOperand,
		List		parameterList,
		int			targetType
	) throws WattExpressionException {
		// Nodetype takes no parameters; any non-null list has at least one.
		super(leftOperand,targetType);
		/* Check for proper parameter count */
		if (parameterList!=null) reportInvalidParamCount(METHOD_NODETYPE);
	}

	/**
	 * Returns the type of the result returned from a query by this method.
	 *
	 * @return the result type.
	 */

	int getResultType() { return TypedValue.TYPE_INTEGER; }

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
		// For attributes the constant is returned without asking the model, so every attribute
		// yields the same value.
		if (targetType==6) return ObjectModel.TYPE_INT_ATTRIBUTE;
		else return model.getNodeTypeInteger(object);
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
		from=ParsedExpression.tab(depth)+"<NODETYPE/>\n";
		return from;
	}

	/**
	 * Returns a string representation of this object as an XQL expression.
	 *
	 * @return the string representation.
	 */

	String toXqlString() { return getOperandXql()+METHOD_NODETYPE+"()"; }

}
