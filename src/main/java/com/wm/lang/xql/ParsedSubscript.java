/*
 * Parses and evaluates an integer subscript such as a[0, 2 to 4, -1] applied to the results of a
 * filter expression. createXql reads the bracketed list through getNextArgument, and the
 * constructor splits the arguments by the sign of their first index and sorts each group by first
 * index. At evaluation, addToResults turns negative indexes into positions by adding the left
 * result count. It then merges both groups into one ascending order in context scratch arrays
 * reserved at parse time, and passes each argument the value returned by the one before it. The
 * left result set is handed back to the context pool on every path.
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

class ParsedSubscript extends ParsedExpression
{
    ParsedExpression leftOperand;
    /**
     * Set only when both signs are present; evaluation must then merge the two groups, using the
     * scratch arrays named by the two handles below.
     */
    boolean mixesPositiveAndNegativeArgs;
    /**
     * Arguments whose first index is zero or more, ascending by first index, or null when there
     * are none; negativeArgs holds the rest the same way.
     */
    SubscriptArgument[] positiveArgs;
    SubscriptArgument[] negativeArgs;
    /**
     * Parallel to positiveArgs and negativeArgs, caching each argument's first index so the merge
     * loop can compare plain ints.
     */
    int[] positiveFirstIndexes;
    int[] negativeFirstIndexes;
    /**
     * Handles into the QueryContext integer and SubscriptArgument arrays; meaningful only when
     * mixesPositiveAndNegativeArgs is set.
     */
    int negativeIndexesArrayIndex;
    int sortedArgsArrayIndex;

    ParsedSubscript(ParsedQuery parsedQuery, ParsedExpression leftOperand, List argumentList)
    {
        this.leftOperand = leftOperand;

        List positiveArgList = new List();
        List negativeArgList = new List();

        SubscriptArgument argument;
        int size = argumentList.size();
        int argNum;
        for (argNum = 0; argNum < size; ++argNum)
        {
            argument = (SubscriptArgument)argumentList.elementAt(argNum);
            // Zero counts as positive, so with five left results [0] picks the first, and [-1],
            // later converted to 4, picks the last.
            if (argument.getFirstIndex() >= 0)
            {
                positiveArgList.addElement(argument);
            }
            else
            {
                negativeArgList.addElement(argument);
            }
        }

        int length;

        if (positiveArgList.size() > 0)
        {
            // get positive indexes into sorted array and make array of first indexes
            positiveArgs = getSortedArgArray(positiveArgList);
            length = positiveArgs.length;
            positiveFirstIndexes = new int[length];
            for (argNum = 0; argNum < length; ++argNum)
            {
                positiveFirstIndexes[argNum] = positiveArgs[argNum].getFirstIndex();
            }
        }

        if (negativeArgList.size() > 0)
        {
            // set up array for negative argument indexes
            negativeArgs = getSortedArgArray(negativeArgList);
            length = negativeArgs.length;
            negativeFirstIndexes = new int[length];
            for (argNum = 0; argNum < length; ++argNum)
            {
                negativeFirstIndexes[argNum] = negativeArgs[argNum].getFirstIndex();
            }
            if (positiveArgs != null)
            {
                // Each QueryContext allocates arrays of the sizes requested here, so the merge
                // needs no allocation per evaluation; the two ints kept are the handles to ask it
                // for them.
                mixesPositiveAndNegativeArgs = true;
                // need array for converting negative indexes to positive values
                negativeIndexesArrayIndex = parsedQuery.addIntegerArray(length);
                // need array for merging positive and negative arrays at run time
                sortedArgsArrayIndex = parsedQuery.addSubscriptArgumentArray(positiveArgs.length + length);
            }
        }
    }

    void addToResults(QueryContext cx, ReferenceNode refNode, ResultSet results)
        throws WattEvaluationException, WMDocumentException
    {
        // The left results are scratch from the pool, so they are handed back at the end even when
        // empty.
        ResultSet leftSet = leftOperand.getResults(cx, refNode);
        int leftSetSize = leftSet.getSize();
        if (leftSetSize != 0)
        {
            SubscriptArgument[] arguments;
            int argNum;

            if (mixesPositiveAndNegativeArgs)
            {
                // merge positive and negative argument arrays
                arguments = cx.getSubscriptArgumentArray(sortedArgsArrayIndex);
                // add result set size to all negative subscript arguments and put
                // converted values in array
                int[] negativeActualIndexes = cx.getIntegerArray(negativeIndexesArrayIndex);
                // Example: first indexes -3 and -1 over five left results become 2 and 4. Adding
                // the same size keeps the ascending order, which the merge below relies on.
                argNum = negativeArgs.length;
                while (argNum != 0)
                {
                    --argNum;
                    negativeActualIndexes[argNum] = negativeFirstIndexes[argNum] + leftSetSize;
                }
                int posArgNum = 0;
                int negArgNum = 0;
                int pLength = positiveArgs.length;
                int nLength = negativeArgs.length;
                // Merge of two ascending lists; on equal positions the positive argument goes
                // first, so for [-1, 4] over five results both mean index 4 and the 4 is placed
                // first.
                for (argNum = 0; posArgNum < pLength && negArgNum < nLength; ++argNum)
                {
                    if (positiveFirstIndexes[posArgNum] <= negativeActualIndexes[negArgNum])
                    {
                        arguments[argNum] = positiveArgs[posArgNum++];
                    }
                    else
                    {
                        arguments[argNum] = negativeArgs[negArgNum++];
                    }
                }
                // One list is exhausted, so the rest of the other is copied; the scratch array has
                // exactly pLength + nLength slots and ends up completely filled.
                while (posArgNum < pLength)
                {
                    arguments[argNum++] = positiveArgs[posArgNum++];
                }
                while (negArgNum < nLength)
                {
                    arguments[argNum++] = negativeArgs[negArgNum++];
                }
            }
            else if (positiveArgs != null)
            {
                // Only one sign is present, so that sorted group already is the final order and no
                // scratch array was reserved.
                arguments = positiveArgs;
            }
            else
            {
                arguments = negativeArgs;
            }

            // now have sorted array of all subscript args
            int prevMaxIndex = Integer.MIN_VALUE;
            // Each argument receives the value returned by the one before it, starting from
            // Integer.MIN_VALUE, so the arguments must be visited in this ascending order.
            for (argNum = 0; argNum < arguments.length; ++argNum)
            {
                prevMaxIndex = arguments[argNum].addToResults(prevMaxIndex, leftSet, results);
            }
        }
        // Runs on the empty path too, so the left set is handed back either way.
        cx.putResultSet(leftSet);
    }

    /**
     * True when the token is the range keyword, either lexed as TOKEN_TO or lexed as a plain name
     * whose text stringToOperatorToken maps to TOKEN_TO; a null token yields false.
     */
    static boolean checkForToToken(ExpressionToken token)
        throws WattExpressionException
    {
        return (token != null &&
                (token.getType() == XqlTokenBuffer.TOKEN_TO ||
                 (token.getType() == XqlTokenBuffer.TOKEN_NAME && 
                  XqlTokenBuffer.stringToOperatorToken(token.getString()) == XqlTokenBuffer.TOKEN_TO)));
    }

    /**
     * Parses a filter and, if a bracket follows, the subscript list after it. Empty brackets are
     * consumed and the filter is returned unwrapped; otherwise one or more comma-separated
     * arguments must be closed by ']' or BRACET_NOT_MATCH is thrown. Only one bracket group is
     * read here, and on return the buffer sits just past it.
     */
    static ParsedExpression createXql(TokenBuffer tokens, ParsedQuery parsedQuery,
      int dotResultType, Values namespaceHash)
        throws WattExpressionException
    {
        ParsedExpression parse = ParsedFilter.createXql(tokens, parsedQuery, dotResultType, namespaceHash);
        ExpressionToken token;
        token = tokens.getCurrent();
        if (token != null && token.getType() == XqlTokenBuffer.TOKEN_L_BRACKET)
        {
            // subscript follows - empty brackets are skipped
            token = tokens.next();
            if (token != null && token.getType() == XqlTokenBuffer.TOKEN_R_BRACKET)
            {
                tokens.advance();
            }
            else
            {
                List argumentList = new List();
                // At least one argument is required; getNextArgument throws if the first token is
                // not an integer, so '[,1]' fails.
                argumentList.addElement(getNextArgument(tokens));
                token = tokens.getCurrent();
                while (token != null && token.getType() == XqlTokenBuffer.TOKEN_COMMA)
                {
                    // another argument follows
                    tokens.advance();
                    argumentList.addElement(getNextArgument(tokens));
                    token = tokens.getCurrent();
                }
                if (token == null || token.getType() != XqlTokenBuffer.TOKEN_R_BRACKET)
                {
                    // something's wrong
                    throw(new WattExpressionException(
                        XqlExceptionBundle.class,
                        XqlExceptionBundle.BRACET_NOT_MATCH, ""));
                }
                tokens.advance();
                parse = new ParsedSubscript(parsedQuery, parse, argumentList);
            }
        }
        return(parse);
    }

    /**
     * True as soon as any argument, positive group first and then negative, reports a match
     * against the left results. Order does not matter here, so no merge is done, and the left set
     * is handed back on all three return paths.
     */
    boolean getBoolean(QueryContext cx, ReferenceNode refNode)
        throws WattEvaluationException, WMDocumentException
    {
        ResultSet leftSet = leftOperand.getResults(cx, refNode);
        if (leftSet.getSize() != 0)
        {
            int argNum;
            if (positiveArgs != null)
            {
                int length = positiveArgs.length;
                for (argNum = 0; argNum < length; ++argNum)
                {
                	if (positiveArgs[argNum].getBoolean(leftSet))
                	{
                        cx.putResultSet(leftSet);
                		return(true);
                	}
                }
            }

            if (negativeArgs != null)
            {
                int nLength = negativeArgs.length;
                for (argNum = 0; argNum < nLength; ++argNum)
                {
                	if (negativeArgs[argNum].getBoolean(leftSet))
                	{
                        cx.putResultSet(leftSet);
                		return(true);
                	}
                }
            }
        }
        cx.putResultSet(leftSet);
        return(false);
    }

    /**
     * Reads 'n' as a SingleIndex or 'n to m' as an IndexRange and leaves the buffer after the last
     * token used; anything other than an integer where one is required throws
     * SUBSCRIPT_INVALID_ARGUMENT.
     */
    static SubscriptArgument getNextArgument(TokenBuffer tokens)
        throws WattExpressionException
    {
        ExpressionToken token;
        token = tokens.getCurrent();
        if (token != null && token.getType() == XqlTokenBuffer.TOKEN_INTEGER)
        {
            SubscriptArgument argument;
            int firstIndex = token.getInteger();
            // This advance also finishes a single index: when the next token is not 'to', it stays
            // current for the caller, such as the comma or ']'.
            token = tokens.next();
            if (checkForToToken(token))
            {
                token = tokens.next();
                if (token == null || token.getType() != XqlTokenBuffer.TOKEN_INTEGER)
                {
                    throw(new WattExpressionException(
                        XqlExceptionBundle.class,
                        XqlExceptionBundle.SUBSCRIPT_INVALID_ARGUMENT, ""));
                }
                // For '2 to 4' the range gets first index 2 and second index 4, and the advance
                // then consumes the 4.
                argument = new IndexRange(firstIndex, token.getInteger());
                tokens.advance();
            }
            else
            {
                argument = new SingleIndex(firstIndex);
            }
            return(argument);
        }
        throw(new WattExpressionException(
            XqlExceptionBundle.class,
            XqlExceptionBundle.SUBSCRIPT_INVALID_ARGUMENT, ""));
    }

    /**
     * Subscripting selects among the left results without changing their kind, so the type is the
     * operand's.
     */
    int getResultType()
    {
        return(leftOperand.getResultType());
    }

    /**
     * Copies the list into an array and bubble-sorts it ascending by first index. The strict
     * comparison never swaps equal first indexes, so ties keep list order: first indexes 3, 1, 3
     * become 1, 3, 3 with the two 3s in their original order.
     */
    static SubscriptArgument[] getSortedArgArray(List argList)
    {
        SubscriptArgument[] argArray = new SubscriptArgument[argList.size()];
        int length = argArray.length;
        int i;
        for (i = 0; i < length; ++i)
        {
            argArray[i] = (SubscriptArgument)argList.elementAt(i);
        }

        if (argArray.length > 1)
        {
            // sort array
            SubscriptArgument tempArg;
            int bubbleTo;
            for (bubbleTo = argArray.length - 2; bubbleTo >= 0; bubbleTo--)
            {
                for (i = 0; i <= bubbleTo; i++)
                {
                    if (argArray[i+1].getFirstIndex() < argArray[i].getFirstIndex())
                    {
                        tempArg = argArray[i+1];
                        argArray[i+1] = argArray[i];
                        argArray[i] = tempArg;
                    }
                }
            }
        }

        return(argArray);
    }

    /**
     * Relative exactly when the subscripted operand is.
     */
    boolean isRelative()
    {
        return(leftOperand.isRelative());
    }

    /**
     * Emits a SUBSCRIPT element indented t levels with the operand nested one level deeper, then
     * each argument, the positive group before the negative one rather than in merged order.
     */
    String toXmlString(int t)
    {
        StringBuffer sb = new StringBuffer();

        sb.append( tab(t)+"<SUBSCRIPT>\n" );

        sb.append( leftOperand.toXmlString(t+1) );

        if ( positiveArgs != null )
        {
            for (int i=0; i<positiveArgs.length; i++)
            {
                sb.append( tab(t+1)+positiveArgs[i].toXmlString() );
            }
        }

        if ( negativeArgs != null )
        {
            for (int i=0; i<negativeArgs.length; i++)
            {
                sb.append( tab(t+1)+negativeArgs[i].toXmlString() );
            }
        }

        sb.append( tab(t)+"</SUBSCRIPT>\n" );

        return( sb.toString() );
    }

    /**
     * Rebuilds the query text with arguments in stored order, all positive and then all negative,
     * each group ascending, so a source list like [-1, 0] comes back with 0 before -1.
     */
    String toXqlString()
    {
        StringBuffer sb = new StringBuffer();
        boolean firstArg = true;

        sb.append( leftOperand.toXqlString() +"[" );

        int length;
        if ( positiveArgs != null )
        {
            length = positiveArgs.length;
            for (int i = 0; i < length; ++i)
            {
                if ( !firstArg )
                {
                    sb.append( ',' );
                }
                sb.append( positiveArgs[i].toXqlString() );
                firstArg = false;
            }
        }

        if ( negativeArgs != null )
        {
            length = negativeArgs.length;
            for (int i = 0; i < length; ++i)
            {
                if ( !firstArg )
                {
                    sb.append( ',' );
                }
                sb.append( negativeArgs[i].toXqlString() );
                firstArg = false;
            }
        }

        sb.append( "]" );

        return( sb.toString() );
    }

}
