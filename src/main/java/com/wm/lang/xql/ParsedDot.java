/*
 * Represents the current node: it adds the reference node itself at its position, always tests
 * true, counts as relative, and reports the result type given at construction.
 */
package com.wm.lang.xql;

import com.wm.lang.flow.WattEvaluationException;

class ParsedDot extends ParsedExpression {
	int resultType;

	ParsedDot(int resultType) {
		this.resultType = resultType;
	}

	void
addToResults(QueryContext cx, ReferenceNode refNode, ResultSet results)
	throws WattEvaluationException
{
	results.addValue(refNode.getNode(), refNode.getPosition());
}

	boolean
getBoolean(QueryContext cx, ReferenceNode refNode)
	throws WattEvaluationException
{
	return true;
}

	int
getResultType()
{
	return resultType;
}

	boolean
isRelative()
{
	return true;
}

	String
toXmlString(int t)
{
	return tab(t) + "<DOT/>";
}

	String
toXqlString()
{
	return ".";
}
}
