package com.wm.lang.xql;

import com.wm.lang.flow.ExpressionToken;
import com.wm.lang.flow.TokenBuffer;
import com.wm.lang.flow.WattEvaluationException;
import com.wm.lang.flow.WattExpressionException;
import com.wm.lang.xml.WMDocumentException;
import com.wm.lang.xql.resources.XqlExceptionBundle;
import com.wm.util.List;
import com.wm.util.Values;

/**
* An expression that looks for every node below the root that matches its
* operand expression, regardless of the level. That is, it "descends"
* into the document from the root.
*/
class ParsedAbsoluteDescendantPath extends ParsedRecursiveDescender {
    
    /**
     * Constructs a new AbsoluteDescendantPath node.
     *
     */
    ParsedAbsoluteDescendantPath(ParsedExpression right) {
    	super (right);
    }
    
    /**
    * Appends the matching descendant nodes to the results object.
    *
    * @param cx the query context
    * @param refNode the reference node
    * @param results the object in which to place node-sequences
    */
    void addToResults (QueryContext cx, ReferenceNode refNode, ResultSet results)
		throws WattEvaluationException, WMDocumentException
	{
		// operandSet is drawn from the context by getResults. Its values are added to results
		// before the set is given back with putResultSet.
		ResultSet operandSet = getResults (cx, refNode);
		results.addValues (operandSet);
		cx.putResultSet (operandSet);
	}
    
    /**
    * Parses an optional leading double slash followed by a relative path.
    */
	static ParsedExpression createXql(TokenBuffer tokens, ParsedQuery parsedQuery, int dotResultType, Values namespaceHash)
		throws WattExpressionException
	{
    	ParsedExpression operand;
		ExpressionToken token = tokens.getCurrent();
		if (token == null) 
			throw new WattExpressionException(XqlExceptionBundle.class, XqlExceptionBundle.MSG_PATH_MISSING, "");
		
		// 308: double slash token
		if (token.getType() == XqlTokenBuffer.TOKEN_SLASH_SLASH) {
			// Skip the double slash so the remainder parses as a relative path.
			tokens.advance();
			operand = ParsedRelativeDescendantPath.createXql (tokens, parsedQuery, 5, namespaceHash);
			operand = new ParsedAbsoluteDescendantPath (operand);
			
			// Must get the node positions of the enclosing document
			parsedQuery.needNodePositions();
		} else {
        	operand = ParsedAbsoluteChildPath.createXql (tokens, parsedQuery, dotResultType, namespaceHash);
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
		// refNode is ignored; the search always starts from the root.
		boolean result = descendForBoolean (cx, rootRefNode);
    	cx.putReferenceNode (rootRefNode);
    	
		return result;
    }

    
    int getResultType() {
    	return descentOperand.getResultType();
    }
    
    ResultSet getResults (QueryContext cx, ReferenceNode refNode)
		throws WattEvaluationException, WMDocumentException
	{
    	ReferenceNode rootRefNode = cx.getRootReferenceNode();
    
    	
    	// First subset holds the operand's matches at the root.
    	List resultSubsetList = new List();
    	ResultSet subset = cx.getResultSet();
    	resultSubsetList.addElement (subset);
		descentOperand.addToResults (cx, rootRefNode, subset);
		cx.putReferenceNode (rootRefNode);
		// After the root-level pass the node is handed back and a fresh root reference taken, so
		// descendForSubsets starts from a newly obtained node rather than the one the operand
		// used.
		rootRefNode = cx.getRootReferenceNode();
			
    	// Recursively gather the subsets below the root and merge them into one set.
    	descendForSubsets (cx, rootRefNode, resultSubsetList, 1);
    	// Merge only after every level has been collected. The first list entry is the root-level
    	// subset added above.
    	ResultSet results = mergeSubsets (resultSubsetList);

    	// Subsets return to the context only after merging, since mergeSubsets still reads them.
    	freeSubsets (cx, resultSubsetList);
    	cx.putReferenceNode (rootRefNode);
		
		return results;
    }
  
    boolean isRelative()
    {
    	return false;
    }
  
    String toXmlString(int t) {
		StringBuffer sb = new StringBuffer();
		sb.append(tab(t) + "<DESCENDANT-OF-ROOT>\n");
		sb.append(descentOperand.toXmlString(t + 1));
		sb.append(tab(t) + "</DESCENDANT-OF-ROOT>\n");
	
		return sb.toString();
   	}
  
    String toXqlString() {
    	// For an operand printing "a" this gives "//a".
    	return "//" + descentOperand.toXqlString();
    }
}
