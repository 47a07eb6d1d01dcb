package com.wm.lang.xql;

import com.wm.lang.flow.WattEvaluationException;
import com.wm.lang.flow.WattExpressionException;
import com.wm.lang.xml.WMDocumentException;
import com.wm.lang.xql.resources.XqlExceptionBundle;
import com.wm.util.List;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 *------------------------------------------------------------------------------
 * Date(Expression)
 *------------------------------------------------------------------------------
 */
class ParsedFunction_date extends ParsedFunction
{
	ParsedExpression parameter;

	/**
	 *	Create date function
	 */
	ParsedFunction_date(List vParams, int iDotResultType)
		throws WattExpressionException 
	{
		if (vParams == null || vParams.size() != 1)
		{
			ParsedInvocation.reportInvalidParamCount("date");
		}
		parameter = (ParsedExpression) (vParams.elementAt(0));
	}

	/**
	 *	Override default since the parameter is evaluated separately
	 */
	void addToResults(QueryContext cxt, ReferenceNode refNode, ResultSet resultSet)
		throws WattEvaluationException, WMDocumentException
	{
		ResultSet poss = parameter.getResults(cxt,refNode);
		Object result;
		String strResult;
		Long lDate;
		int iResultSize = poss.getSize();
		
		//
		// get all the results for the date function and present in the required format
		//
		for (int index = 0; index < iResultSize; index++)
		{
			result = poss.getValue(index);
			// Null values are skipped, so the output can hold fewer values than the parameter
			// produced.
			if (result != null)
			{
				// How the text is read depends on the parameter's type: 3 as a String, 5 as node
				// text, 6 as attribute text. Any other type, including date()'s own 4, is an
				// evaluation error, so date(date(x)) fails on any value.
				switch (parameter.getResultType())
				{
					case TypedValue.TYPE_STRING:
						strResult = ( (String) result).toString();
						break;
					case TypedValue.TYPE_NODE:
						strResult = cxt.getModel().getNodeText(result);
						break;
					case TypedValue.TYPE_ATTRIBUTE:
						strResult = cxt.getModel().getAttributeText(result);
						break; 
					default:
						throw new WattEvaluationException(XqlExceptionBundle.class,XqlExceptionBundle.DATE_INVALID_TYPE,"",
							Integer.toString(parameter.getResultType()));
				}
			
				try
				{
					// One value that cannot be parsed aborts the whole call.
					lDate = dateStringToLong(strResult);
				}
				catch (NumberFormatException nfe)
				{
					String[] sArray = new String[2];
					sArray[0] = strResult;
					sArray[1] = nfe.toString();
					throw new WattEvaluationException(XqlExceptionBundle.class,XqlExceptionBundle.DATE_INVALID_VALUE,"",sArray);
				}
				catch (ParseException pe)
				{
					String[] sArray = new String[2];
					sArray[0] = pe.toString();
					// The offset counts into the trimmed string that was parsed.
					sArray[1] = Integer.toString(pe.getErrorOffset());
					throw new WattEvaluationException(XqlExceptionBundle.class,XqlExceptionBundle.DATE_ERROR_OFFSET,"",sArray);
				}
	       		resultSet.addValue(lDate, refNode.getPosition());
			}
		}
        cxt.putResultSet(poss);
	}

	/**
	 * This method converts the Date to a Long
	 * @param strDate the date in the format yyyy-MM-dd
	 * @return the long representing this date
	 * @throws ParseException and NumberFormatException
	 */
	private Long dateStringToLong(String strDate)
		throws NumberFormatException, ParseException
	{
		// A new formatter per call, since SimpleDateFormat is not thread-safe. It is lenient and
		// uses the default time zone, so an out-of-range month rolls over and the result is local
		// midnight in milliseconds since the epoch. Trailing text after the date is ignored.
		SimpleDateFormat myFormatter = new SimpleDateFormat("yyyy-MM-dd");
		Date dateOut = myFormatter.parse(strDate.trim());
		return new Long(dateOut.getTime());
	}

	/**
	 * Get boolean to return true date function always returns a Date
	 * 
	 * @param	cxt 					QueryContext for this query
	 * @param	refNode 				Current iterator position
	 * @returns always true
	 * @throws	WattEvaluationException passed up
	 */
	boolean getBoolean(QueryContext cxt, ReferenceNode refNode) 
		throws WattEvaluationException
	{ 
		return true;	
	}

	/**
	 * 4 marks the Long millisecond values this function adds.
	 */
	int getResultType()  
	{  return TypedValue.TYPE_LONG;  }

	boolean isRelative()
	{  return parameter.isRelative();  }

	String toXmlString(int indent)
	{
		return new StringBuffer( tab(indent) + "<DATE>\n" + 
		parameter.toXmlString(indent + 1) + 
		tab(indent) + "</DATE>\n")
		.toString();
	}
	
	String toXqlString()
	{
		return new StringBuffer( "date(" + 
			parameter.toXqlString() + ")")
			.toString();
	}
}
