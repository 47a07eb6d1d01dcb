/*
 * Implements float(x). It converts each value of its single argument to a Float, choosing the
 * conversion from the argument's declared result type, and adds each result at the reference
 * node's position. Node and attribute values are converted from their text in the object model.
 */
package com.wm.lang.xql;

import com.wm.lang.flow.WattEvaluationException;
import com.wm.lang.flow.WattExpressionException;
import com.wm.lang.xml.WMDocumentException;
import com.wm.lang.xql.resources.XqlExceptionBundle;
import com.wm.util.List;

class ParsedFunction_float extends ParsedFunction {
	ParsedExpression parameter;
	

	ParsedFunction_float(List paramList, int iDotResult) throws WattExpressionException {
		if (paramList == null || paramList.size() != 1)
			ParsedInvocation.reportInvalidParamCount("float");
			
		parameter = (ParsedExpression)paramList.elementAt(0);
	}


	int getResultType() {
		return TypedValue.TYPE_FLOAT; // float
	}


	boolean isRelative() {
		return parameter.isRelative();
	}
	

	/**
	 * Reports true whatever the argument's values are.
	 */
	boolean getBoolean(QueryContext qc, ReferenceNode refNode) throws WattEvaluationException {
		return true;
	}


	void addToResults(QueryContext qc, ReferenceNode refNode, ResultSet rs) throws WattEvaluationException, WMDocumentException {
		
		// The argument is evaluated again for every size check and for every value fetched.
		for (int iCtr = 0; iCtr < parameter.getResults(qc, refNode).getSize(); ++iCtr) {
			Object value = parameter.getResults(qc, refNode).getValue(iCtr);
			
			try
			{
				switch(parameter.getResultType()) {
					case TypedValue.TYPE_FLOAT: // float
						rs.addValue(value, refNode.getPosition());
						break;
		
					case TypedValue.TYPE_INTEGER: // integer
						// Integers convert through their decimal text, e.g. 7 becomes 7.0.
						rs.addValue(new Float(((Integer)value).toString()), refNode.getPosition());
						break;
		
					case TypedValue.TYPE_STRING: // string
						rs.addValue(new Float(((String)value).toString()), refNode.getPosition());
						break;
		
					case TypedValue.TYPE_NODE: // node
						rs.addValue(new Float(qc.getModel().getNodeText(value)), refNode.getPosition());
						break;
		
					case TypedValue.TYPE_ATTRIBUTE: // attribute
						rs.addValue(new Float(qc.getModel().getAttributeText(value)), refNode.getPosition());
						break;
		
					default:
						throw new WattEvaluationException(XqlExceptionBundle.class, XqlExceptionBundle.FLOAT_INVALID_TYPE, "", Integer.toString(parameter.getResultType()));
				}
			}
			catch (NumberFormatException pe) {
				throw new WattEvaluationException(pe.toString());
			}
		}
	}
	

	String toXqlString() {
		return "float(" + parameter.toXqlString() + ")";
	}


	String toXmlString(int iTabs) {
		return tab(iTabs) + "<FLOAT>" + "\n" +
			   parameter.toXmlString(iTabs +1) +
			   tab(iTabs) + "</FLOAT>" + "\n";
	}
}
