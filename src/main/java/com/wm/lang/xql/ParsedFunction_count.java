/*
 * Implements the count() query function. The constructor accepts one parsed expression and rejects
 * literal text or numbers. addToResults then evaluates that expression at the current node and
 * adds the size of its result set as one Integer at the node's position. getBoolean does no
 * evaluation, and the XML and XQL renderings wrap the parameter's own rendering.
 */
package com.wm.lang.xql;

import com.wm.lang.flow.WattEvaluationException;
import com.wm.lang.flow.WattExpressionException;
import com.wm.lang.xml.WMDocumentException;
import com.wm.lang.xql.resources.XqlExceptionBundle;
import com.wm.util.List;

/**
 *------------------------------------------------------------------------------
 * count function
 *------------------------------------------------------------------------------
 */
class ParsedFunction_count extends ParsedFunction
{
	ParsedExpression parameter;

	/**
	 *	Create count function
	 */
	ParsedFunction_count(List vParams, int iDotResultType)
		throws WattExpressionException
	{
		// Only one parameter is allowed: count() or count(a, b) goes to reportInvalidParamCount.
		if (vParams == null || vParams.size() != 1)
		{
			ParsedInvocation.reportInvalidParamCount("count");
		}
		parameter = (ParsedExpression) (vParams.elementAt(0));
		// Literals such as count('x') or count(3) are rejected at parse time, so only a query
		// expression is counted.
		if (parameter instanceof ParsedText 
				|| parameter instanceof ParsedInteger 
				|| parameter instanceof ParsedFloat)
		{
			throw new WattExpressionException(XqlExceptionBundle.class,XqlExceptionBundle.COUNT_QUERY_PARA,"");
		}
	}
	
	void addToResults(QueryContext cxt, ReferenceNode refNode, ResultSet resultSet)
		throws WattEvaluationException, WMDocumentException
	{
	   // Adds one value per context node: if the parameter matches three children here, Integer 3
	   // is added, and no match adds 0 rather than nothing.
	   resultSet.addValue(new Integer(parameter.getResults(cxt,refNode).getSize()), refNode.getPosition());
	}

	/**
	 * Get boolean to return true count function always returns an Integer
	 * 
	 * @param	cxt 					QueryContext for this query
	 * @param	refNode 				Current iterator position
	 * @returns always true
	 * @throws	WattEvaluationException passed up
	 */
	boolean getBoolean(QueryContext cxt, ReferenceNode refNode) 
		throws WattEvaluationException, WMDocumentException
	{
		// True even when the count would be 0, because the parameter is never evaluated here.
		return true;
	}

	int getResultType()
	{	
		return TypedValue.TYPE_INTEGER;  
	}

	boolean isRelative()
	{
		// Relative whatever the parameter is, unlike boolean() and date(), which defer to their
		// parameter.
		return true;
	}

	String toXmlString(int indent)
	{
		return new StringBuffer( tab(indent) + "<COUNT>\n" + 
		parameter.toXmlString(indent + 1) + 
		tab(indent) + "</COUNT>\n")
		.toString();
	}
	
	String toXqlString()
	{
		return new StringBuffer( "count(" +
			parameter.toXqlString() + ")" )
			.toString();
	}
}
