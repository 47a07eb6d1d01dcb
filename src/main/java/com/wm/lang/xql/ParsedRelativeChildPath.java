/*
 * Builds and evaluates the child step of a path, where the right operand runs once for each result
 * of the left operand. createXql parses a method expression, and on a slash token parses the rest
 * of the path recursively as the right side, so a/b/c nests as a/(b/c). Evaluation draws the left
 * results from the QueryContext, moves refNode onto each one in turn, and hands the left set back
 * to cx before returning.
 */
package com.wm.lang.xql;

import com.wm.lang.flow.ExpressionToken;
import com.wm.lang.flow.TokenBuffer;
import com.wm.lang.flow.WattEvaluationException;
import com.wm.lang.flow.WattExpressionException;
import com.wm.lang.xml.WMDocumentException;
import com.wm.lang.xql.resources.XqlExceptionBundle;
import com.wm.util.Values;

////////////////////////////////////////////////////////////////////////
// A child path: the right operand is evaluated against each result of
// the left operand.
// <p>
////////////////////////////////////////////////////////////////////////
class ParsedRelativeChildPath extends ParsedExpression
    {
    ParsedExpression leftOperand;
    ParsedExpression rightOperand;

    ParsedRelativeChildPath(ParsedExpression leftOperand, ParsedExpression rightOperand)
        {
        this.leftOperand = leftOperand;
        this.rightOperand = rightOperand;
        }

    /**
     * The collected subset is copied into results and then returned to cx.
     */
    void addToResults(QueryContext cx, ReferenceNode refNode, ResultSet results)
            throws WattEvaluationException, WMDocumentException
        {
        ResultSet subset = getResults(cx, refNode);
        results.addValues(subset);
        cx.putResultSet(subset);
        }

    static ParsedExpression createXql(TokenBuffer tokens, ParsedQuery parsedQuery, int dotResultType, Values namespaceHash)
            throws WattExpressionException
        {
        // A child token after the left operand makes a child path; the
        // right side is parsed recursively.
        ParsedExpression parse =
                ParsedMethod.createXql(tokens, parsedQuery, dotResultType, namespaceHash);
        ExpressionToken token = tokens.getCurrent();

        // Without a slash the method expression is returned on its own, so every path starts here
        // even when it has only one step.
        if (token != null && token.getType() == XqlTokenBuffer.TOKEN_SLASH)
            {
            // Only node or attribute results can be stepped into; other left result types end the
            // parse with an exception.
            if (parse.getResultType() != TypedValue.TYPE_NODE
                    && parse.getResultType() != TypedValue.TYPE_ATTRIBUTE)
                throw new WattExpressionException(XqlExceptionBundle.class,
                        XqlExceptionBundle.RCPATH_NODE_ATTRI, "");

            tokens.advance();
            // The left side's result type is passed down as the dot type, so the right side is
            // parsed knowing what kind of item it will be applied to.
            parse = new ParsedRelativeChildPath(parse,
                    createXql(tokens, parsedQuery, parse.getResultType(), namespaceHash));
            // The right side must be relative; a right side that is not relative is rejected.
            if (!parse.isRelative())
                throw new WattExpressionException(XqlExceptionBundle.class,
                        XqlExceptionBundle.RCPATH_ONLY_RELATIVE, "");
            }

        return parse;
        }

    /**
     * Short-circuits: if the left yields three nodes and the right is true for the second, true is
     * returned after two checks and the third node is never visited.
     */
    boolean getBoolean(QueryContext cx, ReferenceNode refNode)
            throws WattEvaluationException, WMDocumentException
        {
        ResultSet leftSet = leftOperand.getResults(cx, refNode);
        int leftResultSize = leftSet.getSize();
        // An empty left side cannot satisfy the right side, so the answer is false without
        // evaluating it.
        if (leftResultSize == 0)
            {
            cx.putResultSet(leftSet);
            return false;
            }

        // Run across the set of lefts.
        for (int iCtr=0; iCtr<leftResultSize; iCtr++)
            {
            refNode.assign(leftSet, iCtr);
            if (rightOperand.getBoolean(cx, refNode))
                {
                cx.putResultSet(leftSet);
                return true;
                }
            }

        cx.putResultSet(leftSet);
        return false;
        }

    int getResultType()
        {
        return rightOperand.getResultType();
        }

    /**
     * Concatenates the right results of each left result, in left order, into one set drawn from
     * cx that the caller must hand back.
     */
    ResultSet getResults(QueryContext cx, ReferenceNode refNode)
            throws WattEvaluationException, WMDocumentException
        {
        // Run across the set of lefts and answer their rights.
        ResultSet leftSet = leftOperand.getResults(cx, refNode);
        int leftResultSize = leftSet.getSize();
        if (leftResultSize == 0)
            {
            cx.putResultSet(leftSet);
            // With no left results the shared emptySet is returned and no set is taken from cx.
            return emptySet;
            }

        ResultSet results = cx.getResultSet();

        for (int iCtr=0; iCtr<leftResultSize; iCtr++)
            {
            refNode.assign(leftSet, iCtr);
            // Left entries with no node are skipped, so they add nothing to the results.
            if (refNode.getNode() != null)
                rightOperand.addToResults(cx, refNode, results);
            }

        cx.putResultSet(leftSet);
        return results;
        }

    boolean isRelative()
        {
        return rightOperand.isRelative();
        }

    String toXmlString(int t)
        {
        StringBuffer sb = new StringBuffer();

        sb.append(tab(t) + "<CHILD>\n");
        sb.append(leftOperand.toXmlString(t+1));
        sb.append(rightOperand.toXmlString(t+1));
        sb.append(tab(t) + "</CHILD>\n");

        return sb.toString();
        }

    String toXqlString()
        {
        return leftOperand.toXqlString() + '/' + rightOperand.toXqlString();
        }
    }
