package com.wm.lang.xql;

import com.wm.lang.flow.ExpressionToken;
import com.wm.lang.flow.TokenBuffer;
import com.wm.lang.flow.WattEvaluationException;
import com.wm.lang.flow.WattExpressionException;
import com.wm.lang.xml.WMDocumentException;
import com.wm.lang.xql.resources.XqlExceptionBundle;
import com.wm.util.Values;

/**
 * A comparison of the form "[any|all] left relation right". The right operand must yield at most
 * one value; the left may yield many.
 */
class ParsedComparison extends ParsedExpression {
	// message constants
	final static String MSG_MISSING_RVALUE = "Comparison requires an rvalue";
	final static String MSG_TOO_MANY_RVALUES = "Comparison righthand operand evaluates to more than one value";

	ParsedQuery parsedQuery;
	boolean matchAll;
	ParsedExpression leftOperand;
	int relationIndex;
	ParsedExpression rightOperand;

	ParsedComparison(ParsedQuery parsedQuery, boolean matchAll, ParsedExpression leftOperand, int relationIndex, ParsedExpression rightOperand) {
		this.parsedQuery = parsedQuery;
		this.matchAll = matchAll;
		this.leftOperand = leftOperand;
		this.relationIndex = relationIndex;
		this.rightOperand = rightOperand;
	}

	void
addToResults(QueryContext cx, ReferenceNode refNode, ResultSet results)
    throws WattEvaluationException, WMDocumentException
{
	// evaluate the right operand
	ResultSet rightResults = rightOperand.getResults(cx, refNode);
	// must have a single match on the right
	if (rightResults.getSize() > 1) {
		// More than one rvalue is an error. An empty right side is not an error: nothing is added
		// and only the right set is handed back.
		throw new WattEvaluationException(XqlExceptionBundle.class, XqlExceptionBundle.MSG_TOO_MANY_RVALUES, "");
	}
	// otherwise, we know there is exactly one value on the right
	if (rightResults.getSize() == 1) {
		// evaluate the left operand
		ResultSet leftResults = leftOperand.getResults(cx, refNode);
		// Both result sets come from the context through getResults and are returned with
		// putResultSet once the scan is done.
		int numValues = leftResults.getSize();
		// get the relation and set the right operand
		Relation relation = cx.getRelation(relationIndex);
		// The relation is fetched by the index registered at parse time. The rvalue is set once,
		// and each left value is swapped in before holds() is called.
		relation.setRValue(rightResults);
		// For "any", each left value that satisfies the relation is added on its own, with its
		// position.
		if (!matchAll) {
			int i = 0;
			while (i < numValues) {
				Object lvalue = leftResults.getValue(i);
				relation.setLValue(lvalue);
				if (relation.holds()) {
					// add this match to the results
					results.addValue(lvalue, leftResults.getPosition(i));
				}
				++i;
			}
		} else {
			// match all on the left
			boolean allOnLeftMatched = true;
			int i = 0;
			// The scan stops at the first failure. An empty left side leaves the flag true, but
			// the copy loop below then adds nothing.
			while (allOnLeftMatched && i < numValues) {
				relation.setLValue(leftResults.getValue(i++));
				if (!relation.holds()) {
					allOnLeftMatched = false;
				}
			}
			if (allOnLeftMatched) {
				// add the entire set on the left if
				// matchAll is set
				i = 0;
				while (i < numValues) {
					// The whole left set is added only when every left value held.
					results.addValue(leftResults, i++);
				}
			}
		}
		// return the left result set
		cx.putResultSet(leftResults);
	}
	// return the right result set
	cx.putResultSet(rightResults);
}

/**
 * Parses an optional any/all keyword, a path, then an optional compare operator and rvalue.
 * Without an operator, the path is returned unwrapped.
 */
static ParsedExpression
createXql(TokenBuffer tokens, ParsedQuery parsedQuery, int dotResultType, Values namespaceHash)
	throws WattExpressionException
{
	boolean multiplicityFound = false;
	boolean matchAll = false;
	ParsedExpression parse;
	ExpressionToken token;
	// peek at the first token to see if it's any or all
	token = tokens.getCurrent();
	if (token != null) {
		if (token.getType() == XqlTokenBuffer.TOKEN_ANY) {
			// we have an "any"
			multiplicityFound = true;
			tokens.advance();
		} else if (token.getType() == XqlTokenBuffer.TOKEN_ALL) {
			// we have an "all"
			multiplicityFound = true;
			matchAll = true;
			tokens.advance();
		}
	}
	parse = ParsedAbsoluteDescendantPath.createXql(tokens, parsedQuery, dotResultType, namespaceHash);
	// peek to see if we have a comparison
	int comparisonType = -1;
	token = tokens.getCurrent();
	// the comparison may come either as a compare token, or as an
	// OPERATOR token; check first for an operator token
	if (token != null && token.getType() == XqlTokenBuffer.TOKEN_NAME) {
		comparisonType = XqlTokenBuffer.stringToOperatorToken(token.getString());
		// Only operators mapping into 400..411 are comparisons, so 403 becomes relation type 3.
		// Any other operator leaves -1 and its token unconsumed, for the enclosing AND/OR parsers
		// to pick up.
		if (!(comparisonType < XqlTokenBuffer.TOKEN_1ST_COMP || comparisonType > XqlTokenBuffer.TOKEN_LAST_COMP)) {
			comparisonType -= XqlTokenBuffer.TOKEN_1ST_COMP;
		} else {
			comparisonType = -1;
		}
	} else if (token != null && !(token.getType() < XqlTokenBuffer.TOKEN_1ST_COMP || token.getType() > XqlTokenBuffer.TOKEN_LAST_COMP)) {
		// otherwise, if the token is a compare token, we make a direct comparison
		comparisonType = token.getType() - XqlTokenBuffer.TOKEN_1ST_COMP;
	}
	if (comparisonType != -1) {
		// we have a compare operation
		ParsedExpression rightOperand;
		// The operator must be followed by a token, otherwise the rvalue is missing.
		token = tokens.next();
		if (token == null) {
			throw new WattExpressionException(XqlExceptionBundle.class, XqlExceptionBundle.MSG_MISSING_RVALUE, "");
		}
		// check for a constant
		switch (token.getType()) {
			// Float, integer and text constants get their own nodes; any other token is parsed as
			// a path.
			case XqlTokenBuffer.TOKEN_FLOAT: {
				rightOperand = ParsedFloat.createXql(tokens, parsedQuery);
				break;
			}
			case XqlTokenBuffer.TOKEN_INTEGER: {
				rightOperand = ParsedInteger.createXql(tokens, parsedQuery);
				break;
			}
			case XqlTokenBuffer.TOKEN_TEXT: {
				rightOperand = ParsedText.createXql(tokens, parsedQuery);
				break;
			}
			default: {
				rightOperand = ParsedAbsoluteDescendantPath.createXql(tokens, parsedQuery, dotResultType, namespaceHash);
				break;
			}
		}
		// The spec is stored in the query, and only its index is kept. At evaluation time the
		// matching Relation is looked up in the context by that index.
		RelationSpec relationSpec = new RelationSpec(parse.getResultType(), comparisonType, rightOperand.getResultType());
		int relationIndex = parsedQuery.addRelationSpec(relationSpec);
		parse = new ParsedComparison(parsedQuery, matchAll, parse, relationIndex, rightOperand);
	} else if (multiplicityFound) {
		// An any/all keyword with no compare operator after it is rejected.
		throw new WattExpressionException(XqlExceptionBundle.class, XqlExceptionBundle.MISSING_COMPARE_OPERATOR, "");
	}
	return parse;
}

	boolean
getBoolean(QueryContext cx, ReferenceNode refNode)
	throws WattEvaluationException, WMDocumentException
{
	// evaluate the right operand
	ResultSet rightResults = rightOperand.getResults(cx, refNode);
	// must have a single match on the right
	if (rightResults.getSize() > 1) {
		throw new WattEvaluationException(XqlExceptionBundle.class, XqlExceptionBundle.MSG_TOO_MANY_RVALUES, "");
	}
	// otherwise, we know there is exactly one value on the right
	if (rightResults.getSize() == 1) {
		// evaluate the left operand
		ResultSet leftResults = leftOperand.getResults(cx, refNode);
		// The left values are scanned from last to first.
		int i = leftResults.getSize();
		// get the relation and set the right operand
		Relation relation = cx.getRelation(relationIndex);
		relation.setRValue(rightResults);
		// evaluate the compare; walk down the left until no more matches
		if (matchAll) {
			// For "all", an empty left side returns true, whereas addToResults adds nothing in
			// that case.
			while (i-- != 0) {
				relation.setLValue(leftResults.getValue(i));
				if (!relation.holds()) {
					// if any didn't match, we return false
					// return the temp results
					cx.putResultSet(leftResults);
					cx.putResultSet(rightResults);
					return false;
				}
			}
			// if we got here, all matched, so return true
			// return the temp results
			cx.putResultSet(leftResults);
			cx.putResultSet(rightResults);
			return true;
		} else {
			// For "any", an empty left side returns false.
			while (i-- != 0) {
				relation.setLValue(leftResults.getValue(i));
				if (relation.holds()) {
					// if any matched, we return true
					// return the temp results
					cx.putResultSet(leftResults);
					cx.putResultSet(rightResults);
					return true;
				}
			}
			// if we got here, none matched, so return false
			// return the temp results
			cx.putResultSet(leftResults);
			cx.putResultSet(rightResults);
			return false;
		}
	}
	// return the returned result set
	cx.putResultSet(rightResults);
	// no match, so return false
	return false;
}

	int
getResultType()
{
	// Matches are left values, so the left operand's type is reported.
	return leftOperand.getResultType();
}

	boolean
isRelative()
{
	return leftOperand.isRelative();
}

	String
toXmlOrXql(boolean toXml, int t)
{
	// multiplicity and relation
	String multiplicity = matchAll ? "all" : "any";
	RelationSpec[] relationSpecs = parsedQuery.getRelationSpecs();
	RelationSpec relationSpec = relationSpecs[relationIndex];
	String relationType = Relation.getTypeString(relationSpec.sourceRelation.getRelationType());
	String typecastType = TypedValue.getTypeString(relationSpec.sourceRelation.getComparedType());
	if (toXml) {
		StringBuffer sb = new StringBuffer();
		sb.append(tab(t) + "<" + relationType +" typecast='"+typecastType+"'" + " multiplicity='" + multiplicity + "'>\n");
		sb.append(tab(t + 1) + "<lvalue>\n");
		sb.append(leftOperand.toXmlString(t + 2));
		sb.append(tab(t + 1) + "</lvalue>\n");
		sb.append(tab(t + 1) + "<rvalue>\n");
		sb.append(rightOperand.toXmlString(t + 2));
		sb.append(tab(t + 1) + "</rvalue>\n");
		sb.append(tab(t) + "</" +relationType+ ">\n");
		return sb.toString();
	} else {
		// EQ and NE have symbolic forms; any other relation name N is written as " $N$ ".
		if (relationType.equalsIgnoreCase("EQ")) {
			relationType = "=";
		} else if (relationType.equalsIgnoreCase("NE")) {
			relationType = "!=";
		} else {
			relationType = " $" + relationType + "$ ";
		}
		String comparison = leftOperand.toXqlString() + relationType + rightOperand.toXqlString();
		// "any" is the default, so only "all" is written as a prefix.
		if (multiplicity.equals("all")) {
			return "$all$ " + comparison;
		} else {
			return comparison;
		}
	}
}

	String
toXmlString(int t) {
	return toXmlOrXql(true, t);
}

	String
toXqlString()
{
	return toXmlOrXql(false, 0);
}
}
