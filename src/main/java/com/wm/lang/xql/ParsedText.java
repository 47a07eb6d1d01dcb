/*
 * Represents a quoted string literal in a query: parsing consumes the current string token, and
 * evaluation always yields that one string, either appended to a caller's result set or as a fixed
 * result set built once in the constructor.
 */
package com.wm.lang.xql;

import com.wm.lang.flow.StringToken;
import com.wm.lang.flow.TokenBuffer;
import com.wm.lang.flow.WattEvaluationException;
import com.wm.lang.flow.WattExpressionException;

class ParsedText extends ParsedExpression
{
    ResultSet constantResult;
    String stringObject;

    ParsedText(String stringValue)
    {
        // Built once and returned by getResults on every call, so all callers share this set
        // instead of taking one from the context pool.
        constantResult = new ResultSet(2);
        stringObject = stringValue;
        constantResult.addValue(stringObject, 0);
    }

    void addToResults(QueryContext cx, ReferenceNode refNode, ResultSet results)
        throws WattEvaluationException
    {
        results.addValue(stringObject, 0);
    }

    static ParsedExpression createXql(TokenBuffer tokens, ParsedQuery parsedQuery)
        throws WattExpressionException
    {
        // Precondition: the caller has checked that the current token is a string token, since the
        // cast fails otherwise.
        StringToken token = (StringToken)tokens.getCurrent();
        tokens.advance();
        return(new ParsedText(token.getString()));
    }

    boolean getBoolean(QueryContext cx, ReferenceNode refNode)
        throws WattEvaluationException
    {
        // Any literal counts as true, whatever its text.
        return(true);
    }

    int getResultType()
    {
        return(3);
    }

    ResultSet getResults(QueryContext cx, ReferenceNode refNode)
        throws WattEvaluationException
    {
        return(constantResult);
    }

    String getText()
    {
        return(stringObject);
    }

    boolean isRelative()
    {
        return(true);
    }

    String toXmlString(int t)
    {
        StringBuffer sb = new StringBuffer();

        sb.append( tab(t)+"<text>"+stringObject+"</text>\n" );

        return( sb.toString() );
    }

    String toXqlString()
    {
        StringBuffer sb = new StringBuffer();

        // Picks the quote the text does not use: a value containing a double quote is wrapped in
        // single quotes, any other value in double quotes.
        if ( stringObject.indexOf('\"') >= 0 )
        {
            sb.append( '\''+stringObject+'\'' );
        }
        else
        {
            sb.append( '\"'+stringObject+'\"' );
        }
        
        return( sb.toString() );
    }
    
}
