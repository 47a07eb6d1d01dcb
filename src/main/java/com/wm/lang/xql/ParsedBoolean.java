/*
 * Represents a parsed true() or false() literal in an XQL expression. createXql checks for a name
 * token followed by empty parentheses, then builds a node that holds the constant. Evaluation
 * ignores the context and the reference node: getBoolean returns the stored flag, addToResults
 * appends the shared Boolean object, and getResults returns a prebuilt result set.
 */
package com.wm.lang.xql;

import com.wm.lang.flow.ExpressionToken;
import com.wm.lang.flow.StringToken;
import com.wm.lang.flow.TokenBuffer;
import com.wm.lang.flow.WattEvaluationException;
import com.wm.lang.flow.WattExpressionException;
import com.wm.lang.xql.resources.XqlExceptionBundle;

/**
* A Boolean expression node that has no operands.
*/
class ParsedBoolean extends ParsedExpression {
   
    /**
    * Stores the corresponding boolean value.
    */
    boolean booleanValue;
	
	/**
	 * Boxed form of booleanValue, built once so that addToResults and constantResult share one
	 * object instead of boxing on each call.
	 */
	Boolean booleanObject;
	/**
	 * Filled once in the constructor; getResults returns this same instance on every call rather
	 * than a set taken from the context.
	 */
	ResultSet constantResult = new ResultSet (2);

   
    /**
    * Constructs a new Boolean node.
    *
    */
    ParsedBoolean (boolean value) {
    	booleanValue = value;
    	booleanObject = new Boolean (value);
		constantResult.addValue (booleanObject, 0);
    }
    
  
    /**
    * Adds the constant boolean value to the results.
    */
    void addToResults (QueryContext cx, ReferenceNode refNode, ResultSet results)
		throws WattEvaluationException
	{
		results.addValue (booleanObject, 0);
	}


    /**
    * Parses a <tt>true()</tt> or <tt>false()</tt> expression.
    */
	static ParsedExpression createXql(TokenBuffer tokens, ParsedQuery parsedQuery, int dotResultType)
		throws WattExpressionException
	{
    	ParsedExpression parse = null;
		ExpressionToken token = tokens.getCurrent();
		// 104: name token
		if (token == null || token.getType() != XqlTokenBuffer.TOKEN_NAME) 
			throw new WattExpressionException(XqlExceptionBundle.class, XqlExceptionBundle.BOOLEAN_EXPECTED, "");
		
		// The name is read before the buffer moves on, so "maybe()" passes both parenthesis checks
		// and only fails at the name test below.
		String name = ((StringToken) token).getString();
    	token = tokens.next();
		// 309: left parenthesis token
     	if (token == null || token.getType() != XqlTokenBuffer.TOKEN_L_PAREN)
			throw new WattExpressionException(XqlExceptionBundle.class, XqlExceptionBundle.LEFT_PARATHE_EXPECTED, "");
    	
    	token = tokens.next();
		// 310: right parenthesis token
     	if (token == null || token.getType() != XqlTokenBuffer.TOKEN_R_PAREN)
			throw new WattExpressionException(XqlExceptionBundle.class, XqlExceptionBundle.RIGHT_PARATHE_EXPECTED, "");
			
		// Leaves the buffer on the token after the right parenthesis, where the caller's parser
		// resumes.
		tokens.advance();
    	
    	// name should be "true" or "false"
    	
    	if (name.equalsIgnoreCase ("TRUE")) {
    		parse = new ParsedBoolean (true);
    	} else if (name.equalsIgnoreCase ("FALSE")) {
    		parse = new ParsedBoolean (false);
    	} else {
			throw new WattExpressionException(XqlExceptionBundle.class, XqlExceptionBundle.INVALID_BOOLEAN_METHOD, "", name);
    	}
		
		return parse;
	}


    boolean getBoolean (QueryContext cx, ReferenceNode refNode)
		throws WattEvaluationException
	{
    	return booleanValue;
    }
    
    int getResultType() {
    	return TypedValue.TYPE_BOOLEAN;
    }
    
    ResultSet getResults (QueryContext cx, ReferenceNode refNode) {
    	return constantResult;
    }
    
    
    boolean isRelative()
    {
    	return true;
    }
  
    String toXmlString(int t) {
		if (booleanValue) {
			return tab(t) + "<true/>\n";
		} else {
			return tab(t) + "<false/>\n";
		}
    }
  
    String toXqlString() {
		if (booleanValue) {
			return "true()";
		} else {
			return "false()";
		}
    }
}
