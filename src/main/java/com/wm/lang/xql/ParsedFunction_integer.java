/*
 * Implements integer(x). It converts each value of its single argument to an Integer according to
 * the argument's declared result type, cutting off any fraction in the text before parsing, and
 * adds each result at the reference node's position. Node and attribute values are converted from
 * their text in the object model.
 */
package com.wm.lang.xql;

import com.wm.lang.flow.WattEvaluationException;
import com.wm.lang.flow.WattExpressionException;
import com.wm.lang.xml.WMDocumentException;
import com.wm.lang.xql.resources.XqlExceptionBundle;
import com.wm.util.List;

class ParsedFunction_integer extends ParsedFunction {
	ParsedExpression parameter;
	

	ParsedFunction_integer(List paramList, int iDotResult) throws WattExpressionException {
		if (paramList == null || paramList.size() != 1)
			ParsedInvocation.reportInvalidParamCount("integer");
			
		parameter = (ParsedExpression)paramList.elementAt(0);
	}


	int getResultType() {
		return TypedValue.TYPE_INTEGER; // integer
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
		for (int iCtr = 0; iCtr < parameter.getResults(qc, refNode).getSize(); ++iCtr) {
			Object value = parameter.getResults(qc, refNode).getValue(iCtr);
			
			switch(parameter.getResultType()) {
				case TypedValue.TYPE_INTEGER: // integer
					rs.addValue(value, refNode.getPosition());
					break;

				case TypedValue.TYPE_FLOAT: // float
					// Floats are truncated through their string form, e.g. 3.9 gives "3" and then
					// 3, and -2.7 gives -2, so truncation is toward zero. Text that still does not
					// parse raises NumberFormatException from the Integer constructor, and this
					// method does not catch it.
					rs.addValue(new Integer(truncateNumber(((Float)value).toString())), refNode.getPosition());
					break;

				case TypedValue.TYPE_STRING: // string
					rs.addValue(new Integer(truncateNumber(((String)value).toString())), refNode.getPosition());
					break;

				case TypedValue.TYPE_NODE: // node
					rs.addValue(new Integer(truncateNumber(qc.getModel().getNodeText(value))), refNode.getPosition());
					break;

				case TypedValue.TYPE_ATTRIBUTE: // attribute
					rs.addValue(new Integer(truncateNumber(qc.getModel().getAttributeText(value))), refNode.getPosition());
					break;

				default:
					throw new WattEvaluationException(XqlExceptionBundle.class, XqlExceptionBundle.INTEGER_INVALID_TYPE, "", Integer.toString(parameter.getResultType()));
			}
		}
	}
	

	/**
	 * Keeps the part before the first dot and then trims it: "12.5" gives "12", ".5" gives "0",
	 * and " 7 " gives "7".
	 */
	String truncateNumber(String s) {    
		int dot = s.indexOf('.');
		
		if (dot >=1)
			s = s.substring(0, dot);
		else if (dot == 0)
			s = "0";

		s = s.trim();
		
		return s;
	}
	

	String toXqlString() {
		return "integer(" + parameter.toXqlString() + ")";
	}


	String toXmlString(int iTabs) {
		return tab(iTabs) + "<INTEGER>" + "\n" +
			   parameter.toXmlString(iTabs +1) +
			   tab(iTabs) + "</INTEGER>" + "\n";
	}
}
