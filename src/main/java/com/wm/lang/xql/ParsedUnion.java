/*
 * Builds and evaluates the union of two or more expressions joined by the union operator.
 * createXql parses comparison expressions separated by union tokens, checks that they all share
 * one result type, and asks the query to track node positions. At evaluation each operand runs
 * from the same starting reference node, which is restored between operands from a pooled save
 * slot. Results are merged with duplicates removed for node and attribute results, and kept
 * otherwise.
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

class ParsedUnion extends ParsedExpression
{
    /**
     * Node and attribute unions drop duplicates when merging; usePositionDups, set only for
     * attributes, is passed to mergeRemoveDups to choose how duplicates are detected.
     */
    boolean removeDuplicates;
    boolean usePositionDups;
    ParsedExpression[] operands;

    ParsedUnion(List parseList, int resultType)
    {
        operands = new ParsedExpression[parseList.size()];
        for (int i = 0, iLength = operands.length; i < iLength; ++i)
        {
            operands[i] = (ParsedExpression)parseList.elementAt(i);
        }

        if ((resultType == TypedValue.TYPE_NODE) || (resultType == TypedValue.TYPE_ATTRIBUTE))
        {
            removeDuplicates = true;
        }

        if (resultType == TypedValue.TYPE_ATTRIBUTE)
        {
            usePositionDups = true;
        }
    }

    void addToResults(QueryContext cx, ReferenceNode refNode, ResultSet results)
        throws WattEvaluationException, WMDocumentException
    {
        // Computes the full merged union through getResults, then appends it to the caller's set.
        results.addValues(getResults(cx, refNode));
    }

    /**
     * Accepts the same two spellings as the range check in subscripts: a TOKEN_UNION token, or a
     * name whose text maps to it; null gives false.
     */
    private static boolean checkForUnionToken(ExpressionToken token)
        throws WattExpressionException
    {
        return (token != null &&
                (token.getType() == XqlTokenBuffer.TOKEN_UNION ||
                 (token.getType() == XqlTokenBuffer.TOKEN_NAME && 
                  XqlTokenBuffer.stringToOperatorToken(token.getString()) == XqlTokenBuffer.TOKEN_UNION)));
    }

    static ParsedExpression createXql(TokenBuffer tokens, ParsedQuery parsedQuery,
      int dotResultType, Values namespaceHash)
        throws WattExpressionException
    {
        ParsedExpression parse = ParsedComparison.createXql(tokens, parsedQuery, dotResultType, namespaceHash);
        ExpressionToken token;
        token = tokens.getCurrent();
        // Without a union token the comparison is returned unwrapped, so every ParsedUnion built
        // here has at least two operands.
        if (checkForUnionToken(token))
        {
            List parseList = new List();
            parseList.addElement(parse);
            int resultType = parse.getResultType();
            while (checkForUnionToken(token))
            {
                tokens.advance();
                parse = ParsedComparison.createXql(tokens, parsedQuery, dotResultType, namespaceHash);
                parseList.addElement(parse);
                token = tokens.getCurrent();
            }

            // the result types have to be the same
            for (int i = 0, iLen = parseList.size(); i < iLen; ++i)
            {
                // Index 0 is checked too but always matches, since resultType came from it; any
                // operand of a different result type throws UNION_SAME_TYPE.
                parse = (ParsedExpression)parseList.elementAt(i);
                if (parse.getResultType() != resultType)
                {
                    throw(new WattExpressionException(
                        XqlExceptionBundle.class,
                        XqlExceptionBundle.UNION_SAME_TYPE, ""));
                }
            }
            
            parse = new ParsedUnion(parseList, resultType);
            // Registered for each union built, whatever its result type.
            parsedQuery.needNodePositions();
        }
        return(parse);
    }

    boolean getBoolean(QueryContext cx, ReferenceNode refNode)
        throws WattEvaluationException, WMDocumentException
    {
        // Tries operands from last to first and stops at the first true one; after each false
        // operand refNode is restored from the save slot, so every operand starts from the same
        // reference node state.
        int i = operands.length;
        ReferenceNode saveRefNode = cx.getReferenceNode();
        // getMembers also copies the pooled flag, so putReferenceNode later keeps the save slot
        // only if refNode itself is pooled.
        refNode.getMembers(saveRefNode);
        while (i--!=0)
        {
            if (operands[i].getBoolean(cx, refNode))
            {
                cx.putReferenceNode(saveRefNode);
                return(true);
            }
            refNode.setMembers(saveRefNode);
        }
        cx.putReferenceNode(saveRefNode);
        return(false);
    }

    int getResultType()
    {
        return(operands[0].getResultType());
    }

    ResultSet getResults(QueryContext cx, ReferenceNode refNode)
        throws WattEvaluationException, WMDocumentException
    {
        //Save the current referenceNode.
        ReferenceNode saveRefNode = cx.getReferenceNode();
        refNode.getMembers(saveRefNode);

        // get results for first operand
        ResultSet firstOperandResults = operands[0].getResults(cx, refNode);
        // With removeDuplicates each merge drops duplicates across all operands seen so far;
        // otherwise every value is kept.
        ResultSet mergeResults = firstOperandResults;

        //The loop starts from the second element.
        for (int i = 1, iLength = operands.length; i < iLength; ++i)
        {
            // restore refNode
            refNode.setMembers(saveRefNode);
            ResultSet operandResults = operands[i].getResults(cx, refNode);
            if (removeDuplicates)
            {
                mergeResults = ResultSet.mergeRemoveDups(mergeResults, operandResults, usePositionDups);
            }
            else
            {
                mergeResults = ResultSet.mergeKeepDups(mergeResults, operandResults);
            }
            // Each later operand's own set goes back to the pool once merged; the first operand's
            // set is handed back only after the loop, because it is the first merge input.
            cx.putResultSet(operandResults);
        }
        //Put the saved referenceNode back.
        cx.putResultSet(firstOperandResults);
        cx.putReferenceNode(saveRefNode);
        return(mergeResults);
    }

    boolean isRelative()
    {
        // True only if every operand is relative; a single absolute operand makes the whole union
        // absolute.
        int opIndex = operands.length;
        while (opIndex-- != 0)
        {
            if (!operands[opIndex].isRelative())
            {
                return(false);
            }
        }
        return(true);
    }

    String toXmlString(int t)
    {
        StringBuffer sb = new StringBuffer();

        sb.append( tab(t)+"<UNION>\n" );

        for (int i=0; i<operands.length; i++)
        {
            sb.append( operands[i].toXmlString(t+1) );
        }

        sb.append( tab(t)+"</UNION>\n" );

        return( sb.toString() );
    }

    /**
     * Writes the operands in parse order inside parentheses, joined by ' | '.
     */
    String toXqlString()
    {
        StringBuffer sb = new StringBuffer();

        sb.append( '(' );
        sb.append( operands[0].toXqlString() );

        for (int i=1; i<operands.length; i++)
        {
            sb.append( " | " + operands[i].toXqlString() );
        }

        sb.append( ')' );

        return( sb.toString() );
    }

}
