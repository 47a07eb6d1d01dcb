/*
 * Builds and evaluates a logical OR over a list of sub-expressions. createXql parses
 * conjunction-level operands separated by OR tokens, either a dedicated OR token or a name token
 * that maps to OR. It wraps them only when an OR appears, so every disjunction holds at least two
 * operands. getBoolean stops at the first operand that is true.
 */
package com.wm.lang.xql;

import com.wm.lang.flow.ExpressionToken;
import com.wm.lang.flow.TokenBuffer;
import com.wm.lang.flow.WattEvaluationException;
import com.wm.lang.flow.WattExpressionException;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.List;
import com.wm.util.Values;

class ParsedDisjunction extends ParsedExpression {
	ParsedExpression[] operands;

	ParsedDisjunction(List parseList) {
		operands = new ParsedExpression[parseList.size()];
		int length = operands.length;
		for (int i = 0; i < length; i++) {
			operands[i] = (ParsedExpression) parseList.elementAt(i);
		}
	}

	void
addToResults(QueryContext cx, ReferenceNode refNode, ResultSet results)
	throws WattEvaluationException, WMDocumentException
{
	results.addValue(new Boolean(getBoolean(cx, refNode)), refNode.getPosition());
}

	private static boolean
checkForOrToken(ExpressionToken token)
	throws WattExpressionException
{
	// an OR token, or an operator token naming OR
	return token != null && (token.getType() == XqlTokenBuffer.TOKEN_OR
			|| (token.getType() == XqlTokenBuffer.TOKEN_NAME && XqlTokenBuffer.stringToOperatorToken(token.getString()) == XqlTokenBuffer.TOKEN_OR));
}

	/**
	 * Because operands come from ParsedConjunction.createXql, A OR B AND C groups as A OR (B AND
	 * C).
	 */
	static ParsedExpression
createXql(TokenBuffer tokens, ParsedQuery parsedQuery, int dotResultType, Values namespaceHash)
	throws WattExpressionException
{
	ParsedExpression parse;
	ExpressionToken token;
	parse = ParsedConjunction.createXql(tokens, parsedQuery, dotResultType, namespaceHash);
	token = tokens.getCurrent();
	if (checkForOrToken(token)) {
		List parseList = new List();
		parseList.addElement(parse);
		do {
			tokens.advance();
			parse = ParsedConjunction.createXql(tokens, parsedQuery, dotResultType, namespaceHash);
			parseList.addElement(parse);
			token = tokens.getCurrent();
		} while (checkForOrToken(token));
		parse = new ParsedDisjunction(parseList);
	}
	return parse;
}

	boolean
getBoolean(QueryContext cx, ReferenceNode refNode)
	throws WattEvaluationException, WMDocumentException
{
	int opIndex = operands.length;
	// refNode's members are read into a node borrowed from the context; it is restored into
	// refNode after each false operand and handed back on every return path.
	ReferenceNode saveRefNode = cx.getReferenceNode();
	refNode.getMembers(saveRefNode);
	// Scans from the last operand to the first; with three operands, a true third operand returns
	// without evaluating the other two.
	while (opIndex-- != 0) {
		if (operands[opIndex].getBoolean(cx, refNode)) {
			// this one matched, so return true
			cx.putReferenceNode(saveRefNode);
			return true;
		}
		refNode.setMembers(saveRefNode);
	}
	// none matched, so return false
	cx.putReferenceNode(saveRefNode);
	return false;
}

	int
getResultType()
{
	return 0;
}

	boolean
isRelative()
{
	int opIndex = operands.length;
	while (opIndex-- != 0) {
		if (!operands[opIndex].isRelative()) {
			return false;
		}
	}
	return true;
}

	String
toXmlString(int t)
{
	StringBuffer sb = new StringBuffer();
	sb.append(tab(t) + "<OR>\n");
	int length = operands.length;
	for (int i = 0; i < length; i++) {
		sb.append(operands[i].toXmlString(t + 1));
	}
	sb.append(tab(t) + "</OR>\n");
	return sb.toString();
}

	String
toXqlString()
{
	// Parentheses keep the grouping when this text is nested in a larger expression; operands[0]
	// exists because createXql always adds at least two operands.
	StringBuffer sb = new StringBuffer();
	sb.append('(');
	sb.append(operands[0].toXqlString());
	int length = operands.length;
	for (int i = 1; i < length; i++) {
		sb.append(" $OR$ " + operands[i].toXqlString());
	}
	sb.append(')');
	return sb.toString();
}
}
