/*
 * Builds and evaluates the descendant step of a path, where the descent operand runs against each
 * left result and everything below it. createXql sits above the child-path parser, so child steps
 * bind tighter: a/b//c parses as (a/b)//c. For result sets, the inherited descendForSubsets
 * collects one ResultSet per depth, which mergeSubsets joins while keeping duplicates and
 * freeSubsets returns to cx. The boolean form stops at the first descendant for which the operand
 * is true.
 */
package com.wm.lang.xql;

import com.wm.lang.flow.ExpressionToken;
import com.wm.lang.flow.TokenBuffer;
import com.wm.lang.flow.WattEvaluationException;
import com.wm.lang.flow.WattExpressionException;
import com.wm.lang.xml.WMDocumentException;
import com.wm.lang.xql.resources.XqlExceptionBundle;
import com.wm.util.List;
import com.wm.util.Values;

////////////////////////////////////////////////////////////////////////
// A descendant path: the descent operand is evaluated against every
// descendant of each result of the left operand.
////////////////////////////////////////////////////////////////////////
class ParsedRelativeDescendantPath extends ParsedRecursiveDescender
    {
    ParsedExpression leftOperand;

    ParsedRelativeDescendantPath(ParsedExpression leftOperand, ParsedExpression rightOperand)
        {
        // The right operand becomes the inherited descentOperand that is applied at each level.
        super(rightOperand);
        this.leftOperand = leftOperand;
        }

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
        // A descendant token after the left operand makes a descendant path;
        // the right side is parsed recursively.
        ParsedExpression parse =
                ParsedRelativeChildPath.createXql(tokens, parsedQuery, dotResultType, namespaceHash);
        ExpressionToken token = tokens.getCurrent();

        // Marking the query with needNodePositions makes the query ask the object model for node
        // positions before evaluation.
        if (token != null && token.getType() == XqlTokenBuffer.TOKEN_SLASH_SLASH)
            {
            // Unlike a child path, attribute results are not accepted on the left of a descendant
            // step.
            if (parse.getResultType() != TypedValue.TYPE_NODE)
                throw new WattExpressionException(XqlExceptionBundle.class,
                        XqlExceptionBundle.RDPATH_NODE, "");

            tokens.advance();
            // The recursive right side may itself hold further descendant or child steps.
            parse = new ParsedRelativeDescendantPath(parse,
                    createXql(tokens, parsedQuery, parse.getResultType(), namespaceHash));
            if (!parse.isRelative())
                throw new WattExpressionException(XqlExceptionBundle.class,
                        XqlExceptionBundle.RCPATH_ONLY_RELATIVE, "");
            parsedQuery.needNodePositions();
            }

        return parse;
        }

    boolean getBoolean(QueryContext cx, ReferenceNode refNode)
            throws WattEvaluationException, WMDocumentException
        {
        ResultSet leftSet = leftOperand.getResults(cx, refNode);
        int leftResultSize = leftSet.getSize();

        if (leftResultSize == 0)
            {
            cx.putResultSet(leftSet);
            return false;
            }

        for (int iCtr=0; iCtr<leftResultSize; iCtr++)
            {
            refNode.assign(leftSet, iCtr);
            // descendForBoolean tests only the children and deeper nodes of this left result, not
            // the left node itself.
            if (descendForBoolean(cx, refNode))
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
        return descentOperand.getResultType();
        }

    /**
     * Returns a set the caller must hand back to cx, or the shared emptySet when the left side has
     * no results.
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
            return emptySet;
            }

        // This code builds a list of ResultSets (one for each level decrement)
        // and then merges them all in a loop.
        List resultSubsets = new List();
        // Subset 0 holds results of the operand applied to the left nodes themselves;
        // descendForSubsets adds one subset per deeper level starting at index 1 and reuses a
        // level's subset across all left results.
        ResultSet subset = cx.getResultSet();
        resultSubsets.addElement(subset);
        ReferenceNode saveRefNode = cx.getReferenceNode();

        for (int iCtr=0; iCtr<leftResultSize; iCtr++)
            {
            refNode.assign(leftSet, iCtr);
            if (refNode.getNode() != null)
                {
                // refNode's members are recorded in saveRefNode before the operand runs and
                // restored after it and after the descent, so each step starts from the same left
                // node.
                refNode.getMembers(saveRefNode);

                descentOperand.addToResults(cx, refNode, subset);
                refNode.setMembers(saveRefNode);
                // Depth 1 means the children of this left node go into the second subset, creating
                // it on first use.
                descendForSubsets(cx, refNode, resultSubsets, 1);
                refNode.setMembers(saveRefNode);
                }
            }
        cx.putResultSet(leftSet);
        cx.putReferenceNode(saveRefNode);

        // The merge starts from the deepest subset and folds shallower ones in with mergeKeepDups;
        // the returned set is removed from the list when it is an entry, so freeSubsets does not
        // return it to cx.
        ResultSet results = mergeSubsets(resultSubsets);
        freeSubsets(cx, resultSubsets);

        return results;
        }

    boolean isRelative()
        {
        return descentOperand.isRelative();
        }

    String toXmlString(int t)
        {
        StringBuffer sb = new StringBuffer();

        sb.append(tab(t) + "<DESCENDANT>\n");
        sb.append(leftOperand.toXmlString(t+1));
        sb.append(descentOperand.toXmlString(t+1));
        sb.append(tab(t) + "</DESCENDANT>\n");

        return sb.toString();
        }

    String toXqlString()
        {
        return leftOperand.toXqlString() + "//" + descentOperand.toXqlString();
        }
    }
