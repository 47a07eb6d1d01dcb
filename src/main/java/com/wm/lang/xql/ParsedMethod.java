package com.wm.lang.xql;

import com.wm.lang.flow.ExpressionToken;
import com.wm.lang.flow.TokenBuffer;
import com.wm.lang.flow.WattEvaluationException;
import com.wm.lang.flow.WattExpressionException;
import com.wm.lang.xml.WMDocumentException;
import com.wm.lang.xql.resources.XqlExceptionBundle;
import com.wm.util.List;
import com.wm.util.Values;

/**
 * Parser for methods.
 *
 */

abstract class ParsedMethod extends ParsedInvocation {


	/*constants */
	final static String METHOD_BASENAME = "basename";
	final static String METHOD_COUNT = "count";
	final static String METHOD_END = "end";
	final static String METHOD_INDEX = "index";
	final static String METHOD_NAMESPACE = "namespace";
	final static String METHOD_NODENAME = "nodename";
	final static String METHOD_NODETYPE = "nodetype";
	final static String METHOD_NODETYPESTRING = "nodetypestring";
	final static String METHOD_PREFIX = "prefix";
	final static String METHOD_REGEX = "regex";
	final static String METHOD_REGEXINSENSITIVE = "regexinsensitive";
	final static String METHOD_REGEXINSENSITIVEMATCH = "regexinsensitivematch";
	final static String METHOD_REGEXMATCH = "regexmatch";
	final static String METHOD_RAWTEXT = "rawtext";
	final static String METHOD_STRINGMATCH = "stringmatch";
	final static String METHOD_SOURCE = "source";
	final static String METHOD_TEXT = "text";
	final static String METHOD_VALUE = "value";
	/*variables */
	ParsedExpression		leftOperand;
	int				targetType;

	/**
	 * Constructor.
	 *
	 */

	ParsedMethod(
		ParsedExpression leftOperand,
		int targetType
	) throws WattExpressionException {
		// The explicit target type is kept only when there is no operand or the operand is a
		// ParsedDot; otherwise the operand's result type replaces it.
		this.targetType = targetType;
		if (leftOperand!=null) {
			/* Special case -- a single dot is treated as dot reference and does
								not qualify as the left operand. */
			if (leftOperand instanceof ParsedDot)
				leftOperand = null;
			else
				this.targetType = leftOperand.getResultType();
			}
		/*  Check for proper target type */
		if ((this.targetType!=5)&&(this.targetType!=6))
			throw new WattExpressionException(
				XqlExceptionBundle.class,XqlExceptionBundle.METHOD_APPLY_TO_NODE_ATTR,""
			);
		// Assigned after the check, so a ParsedDot operand is stored as null and the method then
		// works on the reference node itself.
		this.leftOperand = leftOperand;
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
		ObjectModel			model;
		ResultSet			from;
		int				ds, ii;
		Object				value;
		// Each operand result yields at most one value, kept at the position of the item it came
		// from; items for which getValue returns null are dropped.
		if (leftOperand!=null) {
			model=cx.getModel();
			from=leftOperand.getResults(cx,referenceNode);
			ds=from.getSize();
			for (ii=0;ii<ds;ii++) {
				value=getValue(model,from.getValue(ii));
				if (value!=null) resultSet.addValue(value,from.getPosition(ii));
			}
		} else {
			// With no operand the method applies to the reference node alone, at that node's
			// position.
			value=getValue(cx.getModel(),referenceNode.getNode());
			if (value!=null) resultSet.addValue(value,referenceNode.getPosition());
		}
	}

	/**
	 * Parse a subscript expression optionally followed by a method
	 * invocation applied to it.
	 *
	 * @param tokens the token buffer.
	 * @param parsedQuery the containing query.
	 * @param targetType the result type applied to a dot reference.
	 * @param namespaceHash the namespace qualifiers in the query.
	 * @return the parsed expression.
	 * @exception throws WattExpressionException if the method name is not
	 * recognized or the tokens cannot be parsed.
	 */

	static ParsedExpression createXql(
		TokenBuffer tokens,
		ParsedQuery parsedQuery,
		int targetType,
		Values namespaceHash
	) throws WattExpressionException {
		ParsedExpression	parsedExpression;
		ExpressionToken		token;
		String			name;
		List			parameterList;
		// A method applies to the subscript just parsed; without a following method operator the
		// subscript is returned unchanged.
		parsedExpression=ParsedSubscript.createXql(tokens,parsedQuery,targetType,namespaceHash);
		token=tokens.getCurrent();
		/* A method operator introduces a method applied to the parsed operand */
		if (token!=null&&token.getType()==XqlTokenBuffer.TOKEN_BANG) {
			tokens.advance();
			// Only one method is applied here; tokens after its parameter list are left in the
			// buffer for the caller.
			name=getName(tokens);
			parameterList=getParameterList(tokens,parsedQuery,targetType,namespaceHash);
			// The subscript becomes the left operand, so the constructor's type check runs against
			// the subscript's result type.
			parsedExpression=getParsedMethod(parsedExpression,name,parameterList,targetType,namespaceHash);
			if (parsedExpression==null) {
				throw new WattExpressionException(
				XqlExceptionBundle.class,XqlExceptionBundle.METHOD_NAME_NOT_RECOGNIZED,"",
				name);
				}
			}
		return parsedExpression;
	}

	/**
	 * Obtain parsed invocation result. Returns true if any value is obtained
	 * from the operand (or from the reference node when there is no operand);
	 * returns false otherwise.
	 *
	 * @param cx is the query context.
	 *
	 * @param referenceNode is the contextual reference node.
	 *
	 * @exception WattEvaluationException on evaluation error.
	 */

	boolean getBoolean(
		QueryContext			cx,
		ReferenceNode		referenceNode
	) throws	WattEvaluationException, WMDocumentException {
		ObjectModel			model;
		ResultSet			from;
		int				ds, ii;
		if (leftOperand!=null) {
			model=cx.getModel();
			from=leftOperand.getResults(cx,referenceNode);
			ds=from.getSize();
			// True as soon as one operand item yields a non-null value; an empty operand result
			// gives false.
			for (ii=0;ii<ds;ii++) if (getValue(model,from.getValue(ii))!=null) return true;
			return false;
		} else {
			if (getValue(cx.getModel(),referenceNode.getNode())!=null) return true;
			else return false;
		}
	}

	/**
	 * Get the target XQL string corresponding to the operand, if the operand exists.
	 * Otherwise, return an empty string.
	 *
	 * @return is the operand's target XQL.
	 */

	String getOperandXql() {
		// For example, an operand rendering as "a" with count gives "a!count()"; without an
		// operand only the method call is printed.
		if (leftOperand==null) return "";
		else return leftOperand.toXqlString()+"!";
	}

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

	Object getValue(
		ObjectModel model,
		Object object
	) throws WMDocumentException {
		// The base implementation yields nothing, so addToResults adds no values and getBoolean
		// returns false unless a subclass overrides this.
		return null;
	}

	/**
	 * Indicate whether this expression has path context.
	 * Method must return true always
	 *
	 * @return true if the method is path relative; false
	 * otherwise
	 */
	boolean isRelative() { return true; }

	/**
	 * Get a parsed method object from the specified name,
	 * if possible.
	 *
	 * @param leftOperand is the left operand
	 * @param name is the method name
	 * @param parameterList is the parameter list.
	 * @param namespaceHash is a hashtable of namespace qualifiers.
	 * @return a parsed method if possible, null otherwise.
	 */

	static ParsedMethod getParsedMethod(
		ParsedExpression leftOperand,
		String name,
		List parameterList,
		int targetType,
		Values namespaceHash
	) throws WattExpressionException {
		ParsedMethod method=null;
		// Names are lowercased before comparison, so "Count" and "COUNT" both match METHOD_COUNT;
		// all constants are lower case for this reason.
		name=name.toLowerCase();
		/* Check name one at time */
		if (name.equals(METHOD_BASENAME)) {
			method=new ParsedMethod_baseName(
				leftOperand, parameterList,
				targetType
			);
		}
		else if (name.equals(METHOD_COUNT)) {
			method=new ParsedMethod_count(
				leftOperand, parameterList,
				targetType
			);
		}
		else if (name.equals(METHOD_END)) {
			method=new ParsedMethod_end(leftOperand, parameterList, targetType);
		}
		else if (name.equals(METHOD_INDEX)) {
			method=new ParsedMethod_index(
				leftOperand, parameterList,
				targetType
			);
		}
		else if (name.equals(METHOD_NAMESPACE)) {
			method=new ParsedMethod_namespace(
				leftOperand, parameterList,
				targetType
			);
		}
		else if (name.equals(METHOD_NODENAME)) {
			method=new ParsedMethod_nodeName(
				leftOperand, parameterList,
				targetType
			);
		}
		else if (name.equals(METHOD_NODETYPE)) {
			method=new ParsedMethod_nodeType(
				leftOperand, parameterList,
				targetType
			);
		}
		else if (name.equals(METHOD_NODETYPESTRING)) {
			method=new ParsedMethod_nodeTypeString(
				leftOperand, parameterList, targetType
			);
		}
		else if (name.equals(METHOD_PREFIX)) {
			method=new ParsedMethod_prefix(
				leftOperand, parameterList,
				targetType
			);
		}
		else if (name.equals(METHOD_RAWTEXT)) {
			method=new ParsedMethod_rawText(
				leftOperand, parameterList,
				targetType
			);
		}
		else if (name.equals(METHOD_REGEX)) {
			method=new ParsedMethod_regex(
				leftOperand, parameterList,
				targetType
			);
		}
		else if (name.equals(METHOD_REGEXINSENSITIVE)) {
			method=new ParsedMethod_regexInsensitive(
				leftOperand, parameterList,
				targetType
			);
		}
		else if (name.equals(METHOD_REGEXINSENSITIVEMATCH)) {
			method=new ParsedMethod_regexInsensitiveMatch(
				leftOperand, parameterList,
				targetType
			);
		}
		else if (name.equals(METHOD_REGEXMATCH)) {
			method=new ParsedMethod_regexMatch(
				leftOperand, parameterList,
				targetType
			);
		}
		else if (name.equals(METHOD_STRINGMATCH)) {
			method=new ParsedMethod_stringMatch(
				leftOperand, parameterList,
				targetType
			);
		}
		else if (name.equals(METHOD_SOURCE)) {
			method=new ParsedMethod_source(
				leftOperand, parameterList,
				targetType
			);
		}
		else if (name.equals(METHOD_TEXT)) {
			method=new ParsedMethod_text(
				leftOperand, parameterList, targetType
			);
		}
		else if (name.equals(METHOD_VALUE)) {
			method=new ParsedMethod_value(
				leftOperand, parameterList,
				targetType
			);
		}
		// Null when no name matches; callers decide which error to raise.
		return method;
	}

	/**
	 * Get a parsed method object from the specified name,
	 * if possible.
	 *
	 * @param name is the method name
	 *
	 * @param parameterList is the parameter list.
	 *
	 * @param namespaceHash is a hashtable of namespace qualifiers.
	 *
	 * @return a parsed method if possible, null otherwise.
	 */

	static ParsedMethod getParsedMethod(
			String name,
			List parameterList,
			int targetType,
			Values namespaceHash
			)
	throws	WattExpressionException {
		// A null operand makes the method act on the reference node, as in a bare invocation
		// parsed by ParsedInvocation.
		return getParsedMethod(null,name,parameterList,targetType,namespaceHash);
	}

}
