package com.wm.lang.xql;

import com.wm.lang.flow.ExpressionToken;
import com.wm.lang.flow.TokenBuffer;
import com.wm.lang.flow.WattEvaluationException;
import com.wm.lang.flow.WattExpressionException;
import com.wm.lang.xml.WMDocumentException;
import com.wm.lang.xql.resources.XqlExceptionBundle;
import com.wm.util.Values;

/**
* An operand node that evaluates the operand path starting at the
* root. This is for the case where the expression starts with a
* single slash.
*/
class ParsedAbsoluteChildPath extends ParsedExpression {
   
    /**
    * Stores the operand expression.
    */
    ParsedExpression operand;
   
    /**
    * Constructs a new ParsedAbsoluteChildPath node.
    *
    */
    ParsedAbsoluteChildPath (ParsedExpression operand) {
    	this.operand = operand;
    }
   
    /**
    * Appends the operand's matches, evaluated from the root, to the results object.
    *
    * @param cx the query context
    * @param refNode not used; evaluation always starts at the root
    * @param results the object in which to place node-sequences
    */
    void addToResults (QueryContext cx, ReferenceNode refNode, ResultSet results)
		throws WattEvaluationException, WMDocumentException
	{
		// refNode is ignored and evaluation starts from a root reference drawn from the context,
		// so the result is the same whichever node the path is evaluated from.
		ReferenceNode rootRefNode = cx.getRootReferenceNode();
		operand.addToResults (cx, rootRefNode, results);
		// Hand the borrowed root node back once the operand has finished with it.
		cx.putReferenceNode (rootRefNode);
	}
    
    /**
    * Parses an optional leading slash followed by a relative path.
    */
 	static ParsedExpression createXql(TokenBuffer tokens, ParsedQuery parsedQuery, int dotResultType, Values namespaceHash)
		throws WattExpressionException
	{
    	ParsedExpression operand;
		ExpressionToken token = tokens.getCurrent();
		if (token == null) 
			throw new WattExpressionException(XqlExceptionBundle.class, XqlExceptionBundle.MSG_PATH_MISSING, "");
		
		// 307: single slash token
		if (token.getType() == XqlTokenBuffer.TOKEN_SLASH) {
			// Consume the slash; a null next token means the input ended right after it.
			token = tokens.next();
			
			if (token == null) {
				// A lone slash selects the root itself
				operand = new ParsedDot(5);
			} else {
				// Expect a descendant
				operand = ParsedRelativeDescendantPath.createXql(tokens, parsedQuery, 5, namespaceHash);
			}
			
			// Only the slash branch wraps the operand, so a path without a leading slash stays
			// relative.
			operand = new ParsedAbsoluteChildPath (operand);
		} else {
			// Just parse the child, so the stream won't be at a slash token here.
			// The relative path nodes need to be able to successfully parse the
			// next token.
        	operand = ParsedRelativeDescendantPath.createXql (tokens, parsedQuery, dotResultType, namespaceHash);
		}
    	 
			
		return operand;
	}


    /**
    * Determines if the expression represented by this node can be evaluated
    * to a true value.
    *
    * @param	cx	is the QueryContext for the current query.
    * @param	refNode	is not used; evaluation always starts at the root
    * 
    * @return	<tt>true</tt> if there are any results; otherwise, <tt>false</tt>.
    * @exception	WMDocumentException	The document could not be accessed.
    * @exception	WattEvaluationException	The method was not invoked properly, or the method failed.
    */
    boolean getBoolean (QueryContext cx, ReferenceNode refNode) 
		throws WattEvaluationException, WMDocumentException
	{
		ReferenceNode rootRefNode = cx.getRootReferenceNode();
		boolean result = operand.getBoolean (cx, rootRefNode);
		cx.putReferenceNode (rootRefNode);
    	return result;
    }
 
    /**
     * Anchoring at the root does not change what the operand yields.
     */
    int getResultType() {
    	return operand.getResultType();
    }
    
    boolean isRelative()
    {
    	return false;
    }
  
    String toXmlString(int t) {
		StringBuffer sb = new StringBuffer();
		sb.append(tab(t) + "<CHILD-OF-ROOT>\n");
		sb.append(operand.toXmlString(t + 1));
		sb.append(tab(t) + "</CHILD-OF-ROOT>\n");
	
		return sb.toString();
    }
  
    String toXqlString() {
    	// For an operand printing "a/b" this gives "/a/b".
    	return "/" + operand.toXqlString();
    }
}
