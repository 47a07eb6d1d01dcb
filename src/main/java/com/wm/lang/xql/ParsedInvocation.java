package com.wm.lang.xql;

import com.wm.lang.flow.ExpressionToken;
import com.wm.lang.flow.TokenBuffer;
import com.wm.lang.flow.WattExpressionException;
import com.wm.lang.xql.resources.XqlExceptionBundle;
import com.wm.util.List;
import com.wm.util.Values;

/**
 * Parser for invocation.
 *
 */

abstract class ParsedInvocation extends ParsedExpression {


	/**
	 * Production: function | method
	 * 
	 * Expects the current token to be a NAME token. Returns a parsed expression if
	 * possible. throws WattExpressionException if unrecognized name is detected or 
	 * more basic tokens are unrecognized (e.g., unrecognized short token).
	 *
	 * @param tokens the token buffer.
	 * @param parsedQuery the containing query.
	 * @param usageContext the result type applied to a dot reference.
	 * @param namespaceHash the namespace qualifiers in the query.
	 * @return the parsed function or method.
	 * @exception throws WattExpressionException on error if the token buffer
	 * cannot be recognized as a function or method.
	 */

	 static ParsedExpression createXql(
		TokenBuffer tokens,
		ParsedQuery parsedQuery,
		int usageContext,
		Values namespaceHash)
		throws
		WattExpressionException {
		ParsedExpression parsedExpression;
		// The name token is consumed before the parameter list, so getParameterList must find its
		// opening token immediately after the name.
		String name=getName(tokens);
		// Parameters are parsed before the name is resolved, so a syntax error in the list is
		// reported ahead of an unknown name.
		List parameterList=getParameterList(tokens,parsedQuery,usageContext,namespaceHash);
		/* Attempt function match first */
		parsedExpression=ParsedFunction.getParsedFunction(name,
										parameterList,
										usageContext,
										namespaceHash);
		// Functions take precedence: a name matched by both a function and a method always
		// resolves to the function.
		if (parsedExpression==null) {
			parsedExpression=ParsedMethod.getParsedMethod(name,
										parameterList,
										usageContext,
										namespaceHash);
									}
		/* Could not match either function or method */
		if (parsedExpression==null) {
			// Both lookups return null for unknown names; this is the single place that turns that
			// null into an error carrying the name.
			throw new WattExpressionException(
			XqlExceptionBundle.class,XqlExceptionBundle.NAME_NOT_RECOGNIZED,"",
			name);
			}
		return parsedExpression;
	}

	/**
	 * Obtain a name token, if possible. Return a string containing the name.
	 * Throws an exception if the current token is not a name.
	 *
	 * @param tokens is the ExpressionTokens.
	 *
	 * @return a string containing the name.
	 *
	 * @exception throws WattExpressionException if names is missing.
	 */

	 static String getName(TokenBuffer tokens)
		throws
		WattExpressionException {
		ExpressionToken		token;
		/* Fetch next token from token buffer */
		token=tokens.getCurrent();
		/* Current token must be name */
		if (token==null||token.getType()!=XqlTokenBuffer.TOKEN_NAME) {
			throw new WattExpressionException(
			XqlExceptionBundle.class,XqlExceptionBundle.NAME_EXPECTED,"");
			}
		/* Advance past the name */
		tokens.advance();
		// Uses the token captured before advance(), so the name returned is the one just consumed.
		return token.getString();
	}

	/**
	 * Obtain a parsed parameter from the token buffer.
	 *
	 * @param tokens is the ExpressionTokens.
	 *
	 * @return a parsed expression if possible, null otherwise.
	 *
	 * @exception throws WattExpressionException if unrecognized tokens are
	 * detected (e.g., unrecognized short token).
	 */

	 static ParsedExpression getParameter(
			TokenBuffer tokens,
			ParsedQuery parsedQuery,
			int usageContext,
			Values namespaceHash
		)
		throws
		WattExpressionException {
		ExpressionToken		token;
		ParsedExpression	parsedExpression;
		/* Fetch next token from token buffer */
		token=tokens.getCurrent();
		if (token==null) {
			throw new WattExpressionException(
			XqlExceptionBundle.class,XqlExceptionBundle.INVOKE_MISSING_PARAMETER,"");
			}
		/* Determine default parameter type from the type of token presented */
		switch (token.getType()) {
			// Literal tokens go to their dedicated parsers; any other token is parsed as a full
			// disjunction, so a parameter may be an arbitrary expression rather than just a
			// literal.
			case XqlTokenBuffer.TOKEN_FLOAT:
				parsedExpression=ParsedFloat.createXql(tokens,parsedQuery);
				break;
			case XqlTokenBuffer.TOKEN_INTEGER:
				parsedExpression=ParsedInteger.createXql(tokens,parsedQuery);
				break;
			case XqlTokenBuffer.TOKEN_TEXT:
				parsedExpression=ParsedText.createXql(tokens,parsedQuery);
				break;
			default:
				/* Parse as a parameter other than a literal */
				parsedExpression=ParsedDisjunction.createXql(tokens,parsedQuery,usageContext,namespaceHash);
		}
		return parsedExpression;
	}

	/**
	 * Obtain a list of parsed expressions representing the parameters, if
	 * possible. If the paramemter list is empty, then the result
	 * is null. Otherwise, the parsed expressions appear in the list in the
	 * same order in which they appear in the token buffer (which is the same
	 * order in which they appear in the actual descriptor). Note that the
	 * parameters are not type-checked here.
	 *
	 *
	 * @param tokens is the ExpressionTokens.
	 *
	 * @param parsedQuery is the containing ParsedQuery.
	 *
	 * @param usageContext the result type applied to a dot reference.
	 *
	 * @param namespaceHash is a hashtable of namespace qualifiers.
	 *
	 * @return the parameter list, or null if the list is empty.
	 *
	 * @exception throws WattExpressionException if unrecognized tokens are
	 * detected (e.g., unrecognized short token).
	 */

	 static List getParameterList(
			TokenBuffer tokens,
			ParsedQuery parsedQuery,
			int usageContext,
			Values namespaceHash
		)
		throws
		WattExpressionException {
		ExpressionToken		token;
		ParsedExpression	parsedExpression;
		List			vector;
		/* Fetch next token from token buffer */
		token=tokens.getCurrent();
		// The list must begin with a token of type 309; the current token is checked and not
		// consumed until next() below.
		if (token==null||token.getType()!=XqlTokenBuffer.TOKEN_L_PAREN) {
			throw new WattExpressionException(
			XqlExceptionBundle.class,XqlExceptionBundle.INVOKE_PARATHE_MISSING,"");
			}
		/* Fetch next token from token buffer */
		token=tokens.next();
		if (token==null) {
			throw new WattExpressionException(
			XqlExceptionBundle.class,XqlExceptionBundle.INVOKE_TRUNCATED_INVOKE,"");
			}
		/* Scan ahead to see if the parameter list is empty */
		if (token.getType()==XqlTokenBuffer.TOKEN_R_PAREN) {
			/* Advance past right paranthesis token */
		 	tokens.advance();
		 	// An empty list is returned as null, never as an empty List; method constructors rely
		 	// on this and treat any non-null list as having parameters.
		 	return null;
		 	}
		/* Acquire the first parameter from the token buffer */
		parsedExpression=getParameter(tokens,parsedQuery,usageContext,namespaceHash);
		/* Prepare to receive result list */
		vector=new List();
		/* Save this parameter */
		vector.addElement(parsedExpression);
		/* Check for more, separated by comma */
		token=tokens.getCurrent();
		// Each comma must be followed by another parameter; getParameter raises
		// INVOKE_MISSING_PARAMETER if input ends after the comma.
		while (token!=null&&token.getType()==XqlTokenBuffer.TOKEN_COMMA) {
			/* Advance past the comma */
			tokens.advance();
			parsedExpression=getParameter(tokens,parsedQuery,usageContext,namespaceHash);
			/* Save this parameter */
			vector.addElement(parsedExpression);
			/* Fetch next token from token buffer */
		 	token=tokens.getCurrent();
			}
		/* Check for right parantheses terminating list */
		token=tokens.getCurrent();
		// Anything other than the closing token after the last parameter, including end of input,
		// is rejected here.
		if (token==null||token.getType()!=XqlTokenBuffer.TOKEN_R_PAREN) {
			throw new WattExpressionException(
			XqlExceptionBundle.class,XqlExceptionBundle.PARATHE_TERMINATE_LIST,"");
			}
		/* Advance past right paranthesis token */
		tokens.advance();
		// A non-null result always holds at least one parameter, in source order.
		return vector;
	}

	/**
	 * Utility method to report an invalid invocation parameter.
	 *
	 * @param name of invocation.
	 */

	 static String reportInvalidParamCount(String name) throws WattExpressionException {
		// Always throws; the String return type is never produced, so callers use this only as a
		// statement.
		throw new WattExpressionException(
		XqlExceptionBundle.class,XqlExceptionBundle.INVOKE_WRONG_PARA_NUMBER,"",
		name);
		}
}
