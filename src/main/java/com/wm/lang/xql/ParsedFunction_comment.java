package com.wm.lang.xql;

import com.wm.lang.flow.WattEvaluationException;
import com.wm.lang.flow.WattExpressionException;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.List;

/**
 *------------------------------------------------------------------------------
 * comment function
 *------------------------------------------------------------------------------
 */
class ParsedFunction_comment extends ParsedFunction
{
	/**
	 *	Create comment function; takes no parameters
	 */
	ParsedFunction_comment(List vParams, int iDotResultType)
		throws WattExpressionException
	{
		// Any parameter list, even an empty one, is rejected; only null passes.
		if (vParams != null)
		{
			ParsedInvocation.reportInvalidParamCount("comment");
		}
	}


	void addToResults(QueryContext cxt, ReferenceNode refNode, ResultSet resultSet)
		throws WattEvaluationException, WMDocumentException
	{
		cxt.getModel().addCommentChildren(refNode.getNode(), resultSet); 
	}

	/**
	 * Get boolean to whether the node has any relevant comment children at this com.wm.lang.xml.Node 
	 * 
	 * @param	cxt 					QueryContext for this query
	 * @param	refNode 				Current iterator position
	 * @returns true if relevant elements exist, otherwise false
	 * @throws	WattEvaluationException passed up
	 */
	boolean getBoolean(QueryContext cxt, ReferenceNode refNode) 
		throws WattEvaluationException, WMDocumentException
	{
		return cxt.getModel().hasCommentChildren(refNode.getNode());
	}
	
	int getResultType() 
	{  return TypedValue.TYPE_STRING;  }

	/**
	 * Always relative: comments are looked up as children of the current node.
	 */
	boolean isRelative()
	{  return true;  }

	String toXmlString(int indent)
	{
		return new StringBuffer( tab(indent) + "<COMMENT/>\n")
		.toString();
	}

	String toXqlString()
	{
		return "comment()";
	}
}
