/*
 * Implements the one-argument regex(...) XQL filter with Apache ORO's Perl5 engine. The
 * constructor requires a single quoted-string argument and compiles it once. getValue then tests
 * the target's raw text against that compiled pattern, returning the text when the pattern occurs
 * in it and null otherwise. The pattern and a single Perl5Matcher live on the instance and are
 * reused by every evaluation.
 */
package com.wm.lang.xql;

import com.wm.lang.flow.WattExpressionException;
import com.wm.lang.xml.WMDocumentException;
import com.wm.lang.xql.resources.XqlExceptionBundle;
import com.wm.util.List;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

class ParsedMethod_regex extends ParsedMethod {
    /**
     * The parsed argument, kept so toXmlString and toXqlString can render it back out.
     */
    ParsedExpression param;
    PatternCompiler compiler;
    /**
     * One matcher shared by all evaluations of this expression; getValue locks on it because an
     * ORO Perl5Matcher keeps match state between calls.
     */
    PatternMatcher matcher;
    Pattern pattern;

    ParsedMethod_regex (ParsedExpression left, List params, int tt)
        throws WattExpressionException {
        super (left, tt);
        if (params == null || params.size () != 1) {
            ParsedInvocation.reportInvalidParamCount ("regex");
        }
        param = (ParsedExpression) params.elementAt (0);

        // The argument must be a literal ParsedText so the pattern text is known here and can be
        // compiled once rather than per node.
        if (!(param instanceof ParsedText)) {
            throw new WattExpressionException 
                (XqlExceptionBundle.class, 
                 XqlExceptionBundle.METHOD_REGEX_QUOTED_STRING,
                 "");
        }
        String sParameter = ((ParsedText)param).getText ();

        compiler = new Perl5Compiler ();
        matcher = new Perl5Matcher ();
        try {
            // A syntax error in the pattern fails at parse time as a WattExpressionException
            // carrying the ORO message.
            pattern = compiler.compile (sParameter); 
        }
        catch (MalformedPatternException mpe) {
            throw new WattExpressionException (mpe.toString ());
        }
    }
    
    int getResultType () { 
        return TypedValue.TYPE_STRING;
    }

    Object getValue (ObjectModel model, Object target)
        throws WMDocumentException {
        // 6: the target is an attribute
        if (targetType == 6) {
            if (target != null) {
                String val = model.getAttributeRawText (target);
                synchronized (matcher) {
                    // contains succeeds when the pattern occurs anywhere in the value: pattern
                    // "ab" accepts "xaby". A null value never matches.
                    if (val != null && matcher.contains (val, pattern)) {
                        return val;
                    }
                }
            }
        } else {
            if (target != null) {
                String val = model.getNodeRawText (target);
                synchronized (matcher) {
                    if (val != null && matcher.contains (val, pattern)) {
                        return val;
                    }
                }
            }
        }
        // Null stands for a null target, no raw text, or no occurrence of the pattern.
        return null;
    }

    boolean isRelative () {
        return true;
    }

    String toXmlString (int t) {
        return (new StringBuffer()).append (ParsedExpression.tab (t) 
                                            + "<REGEX>\n" 
                            + param.toXmlString (t + 1)
                            + ParsedExpression.tab (t) + "</REGEX>\n")
            .toString ();
    }
    
    String toXqlString() {
        // Only the call and its argument are written, as regex(...); the left operand does not
        // appear.
        return (new StringBuffer()).append (("regex(" 
                            + param.toXqlString()
                            + ")")).toString();
    }
}
