/*
 * Implements regexmatch(...), the case-sensitive whole-value regex filter. The constructor takes
 * exactly one quoted-string argument and compiles it once with the ORO Perl5 compiler. getValue
 * returns the target's raw text when the pattern matches that text completely, and null otherwise.
 * A single shared matcher is locked around each test.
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

class ParsedMethod_regexMatch extends ParsedMethod {
    ParsedExpression param;
    PatternCompiler compiler;
    /**
     * Shared across evaluations; the synchronized blocks in getValue keep concurrent uses from
     * mixing their match state.
     */
    PatternMatcher matcher;
    Pattern pattern;

    ParsedMethod_regexMatch (ParsedExpression left, List params, int tt)
        throws WattExpressionException {
        super (left, tt);
        if (params == null || params.size () != 1) {
            ParsedInvocation.reportInvalidParamCount ("regexmatch");
        }
        param = (ParsedExpression) params.elementAt (0);

        // A non-literal argument is refused with the REGEXMATCH_QUOTED_STRING message, since the
        // pattern must be known at parse time.
        if (!(param instanceof ParsedText)) {
            throw new WattExpressionException 
                (XqlExceptionBundle.class, 
                 XqlExceptionBundle.REGEXMATCH_QUOTED_STRING,
                 "");
        }
        String sParameter = ((ParsedText)param).getText ();

        compiler = new Perl5Compiler ();
        matcher = new Perl5Matcher ();
        try {
            // Compiled without flags, so case matters: "abc" does not match "ABC".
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
                    // matches needs the whole value: pattern "ab" accepts "ab" but not "xaby",
                    // which regex(...) would accept.
                    if (val != null && matcher.matches (val, pattern)) {
                        return val;
                    }
                }
            }
        } else {
            if (target != null) {
                String val = model.getNodeRawText (target);
                synchronized (matcher) {
                    if (val != null && matcher.matches (val, pattern)) {
                        return val;
                    }
                }
            }
        }
        // Falls through to null when there is no target, no raw text, or no full match.
        return null;
    }

    boolean isRelative () {
        return true;
    }

    String toXmlString (int t) {
        return (new StringBuffer()).append (ParsedExpression.tab (t) 
                                            + "<REGEXMATCH>\n" 
                            + param.toXmlString (t + 1)
                            + ParsedExpression.tab (t) + "</REGEXMATCH>\n")
            .toString ();
    }
    
    String toXqlString() {
        return (new StringBuffer()).append (("regexmatch(" 
                            + param.toXqlString()
                            + ")")).toString();
    }
}
