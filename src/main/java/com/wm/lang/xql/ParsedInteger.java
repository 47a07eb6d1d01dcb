/*
 * Represents an integer literal in a parsed query. createXql consumes one integer token and builds
 * the node. The constructor stores the value three ways: as an int for getInteger, as an Integer
 * for results and printing, and inside a one-value result set that getResults returns on every
 * call.
 */
package com.wm.lang.xql;

import com.wm.lang.flow.IntegerToken;
import com.wm.lang.flow.TokenBuffer;
import com.wm.lang.flow.WattEvaluationException;
import com.wm.lang.flow.WattExpressionException;

class ParsedInteger extends ParsedExpression {
    ResultSet       constantResult;
    Integer         integerObject;
    int             integerValue;

    ParsedInteger(int integerValue) {
        super();
        constantResult = new ResultSet(2);
        integerObject = new Integer(integerValue);
        constantResult.addValue(integerObject, 0);
        this.integerValue = integerValue;
    }

    void addToResults(QueryContext cx, ReferenceNode refNode, ResultSet results) throws WattEvaluationException { results.addValue(integerObject, 0); }

    static ParsedExpression createXql(TokenBuffer tokens, ParsedQuery parsedQuery) throws WattExpressionException {
        // Parse integer constant
        IntegerToken token = (IntegerToken)tokens.getCurrent();
        tokens.advance();
        return new ParsedInteger(token.getInteger());
    }

    /**
     * Any integer counts as true here, so even a literal 0 evaluates to true.
     */
    boolean getBoolean(QueryContext cx, ReferenceNode refNode) throws WattEvaluationException { return true; }

    int getInteger() { return integerValue; }

    int getResultType() { return TypedValue.TYPE_INTEGER; }

    ResultSet getResults(QueryContext cx, ReferenceNode refNode) throws WattEvaluationException { return constantResult; }

    boolean isRelative() { return true; }

    String toXmlString(int indent) { return tab(indent) + "<integer>" + integerObject + "</integer>\n"; }

    String toXqlString() { return integerObject.toString(); }
}
