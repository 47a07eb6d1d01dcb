package com.wm.lang.xql;

import com.wm.lang.flow.WattEvaluationException;
import com.wm.lang.flow.WattExpressionException;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.List;

/**
 *------------------------------------------------------------------------------
 * boolean(Expression)
 *------------------------------------------------------------------------------
 */
class ParsedFunction_boolean extends ParsedFunction
{
	ParsedExpression parameter;

	/**
	 *	Create boolean function 
	 */
	ParsedFunction_boolean(List vParams, int iDotResultType)
		throws WattExpressionException 
	{
		// Exactly one parameter is required.
		if (vParams == null || vParams.size() != 1)
		{
			ParsedInvocation.reportInvalidParamCount("boolean");
		}
		parameter = (ParsedExpression) (vParams.elementAt(0));
	}


	/**
	 *	Override default since the parameter is evaluated separately
	 */
	void addToResults(QueryContext cxt, ReferenceNode refNode, ResultSet resultSet)
		throws WattEvaluationException, WMDocumentException
	{
		// one boolean value per result of the parameter
		for (int iCtr=0; iCtr<parameter.getResults(cxt,refNode).getSize(); iCtr++)
        {
			// The parameter's results are recomputed on each loop test, and every pass adds the
			// same getBoolean value. Three results give three equal Booleans; none gives none.
			resultSet.addValue( new Boolean(getBoolean(cxt,refNode)),refNode.getPosition());
		}
	}

	/**
	 *	Get boolean evaluation of this parameter if parameter is contrained as a boolean
	 *	otherwise it's based on a listing and return true
	 *  e.g. expression boolean(a)
	 *  otherwise the act of building results would acctually return a boolean
	 *   e.g. expression boolean(a = b) 
	 */
	boolean getBoolean(QueryContext cxt, ReferenceNode refNode) 
		throws WattEvaluationException, WMDocumentException
	{
		return parameter.getBoolean(cxt, refNode);
	}

	/**
	 * Reports 0 whatever the parameter's own type.
	 */
	int getResultType() 
	{	return TypedValue.TYPE_BOOLEAN;	}

	boolean isRelative()
	{
		// Relative only if the parameter is, unlike count(), which always reports relative.
		return parameter.isRelative();
	}

	String toXmlString(int indent)
	{
		return new StringBuffer( tab(indent) + "<BOOLEAN>\n" + 
		parameter.toXmlString(indent + 1) + 
		tab(indent) + "</BOOLEAN>\n")
		.toString();
	}
	
	String toXqlString()
	{
		return new StringBuffer( "boolean(" + 
			parameter.toXqlString() + ")")
			.toString();
	}
}
