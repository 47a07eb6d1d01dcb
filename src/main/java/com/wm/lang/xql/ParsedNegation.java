/*
 * Parses a run of leading NOT tokens ahead of a union expression and evaluates the result as a
 * boolean. createXql toggles negate once per NOT and wraps the parsed union in a ParsedNegation
 * only if at least one NOT was seen, so an expression without NOT comes back unwrapped. Evaluation
 * asks the operand for its boolean and flips it when negate is set.
 */
package com.wm.lang.xql;

import com.wm.lang.flow.ExpressionToken;
import com.wm.lang.flow.TokenBuffer;
import com.wm.lang.flow.WattEvaluationException;
import com.wm.lang.flow.WattExpressionException;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.Values;

class ParsedNegation extends ParsedExpression
    {
    ParsedExpression operand;
    /**
     * True for an odd count of NOT tokens; with an even count the wrapper stays only to force a
     * boolean result.
     */
    boolean negate;

    ParsedNegation(boolean negate, ParsedExpression operand)
        {
        this.negate = negate;
        this.operand = operand;
        }

    /**
     * Adds one Boolean at refNode's position in place of any values the operand could have
     * produced.
     */
    void addToResults(QueryContext cx, ReferenceNode refNode, ResultSet results)
        throws WattEvaluationException, WMDocumentException
        {
        results.addValue(new Boolean(getBoolean(cx, refNode)),
                refNode.getPosition());
        }

    static ParsedExpression createXql(TokenBuffer tokens, ParsedQuery parsedQuery, int dotResultType, Values namespaceHash)
            throws WattExpressionException
        {
        // Next token might be a NEGATION.
        ExpressionToken token = tokens.getCurrent();
        boolean negate = false,
                castToBoolean = false;

        // Example: three NOT tokens run this loop three times, so negate goes true, false, true
        // and the wrapper answers the opposite of the operand's boolean.
        while (token != null && token.getType() == XqlTokenBuffer.TOKEN_NOT)
            {
            // Need to convert the next expression to a Boolean.
            castToBoolean = true;
            negate = !negate;
            token = tokens.next();
            }

        // The NOTs have been consumed by now, so the union parser starts at the first token after
        // them.
        ParsedExpression parse = ParsedUnion.createXql(tokens, parsedQuery,
                dotResultType, namespaceHash);

        // If we encountered any negations, build a ParsedNegation object.
        if (castToBoolean)
            parse = new ParsedNegation(negate, parse);

        return parse;
        }

    boolean getBoolean(QueryContext cx, ReferenceNode refNode)
        throws WattEvaluationException, WMDocumentException
        {
        if (negate)
            return !operand.getBoolean(cx, refNode);
        else
            return operand.getBoolean(cx, refNode);
        }

    /**
     * Always boolean, even when the wrapped operand yields nodes or values.
     */
    int getResultType()
        {
        return TypedValue.TYPE_BOOLEAN;
        }

    boolean isRelative()
        {
        return operand.isRelative();
        }

    String toXmlString(int t)
        {
        StringBuffer sb = new StringBuffer();

        sb.append(tab(t) + "<NOT negate='" + negate + "'>\n");
        sb.append(operand.toXmlString(t + 1));
        sb.append(tab(t) + "</NOT>\n");

        return sb.toString();
        }

    /**
     * An even NOT count is written as two NOTs rather than none, so parsing the text again still
     * wraps the operand and keeps the boolean result type.
     */
    String toXqlString()
        {
        return (negate ? "$NOT$ (" : "$NOT$ $NOT$ (") + operand.toXqlString() + ")";
        }
    }
