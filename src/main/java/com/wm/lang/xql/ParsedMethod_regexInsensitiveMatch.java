/*
 * Implements regexinsensitivematch(...). Like regexinsensitive, it compiles its single
 * quoted-string argument once with case ignored, and returns the target's raw text or null. The
 * difference is that it accepts a value only when the pattern matches the whole text, not just a
 * part of it. The pattern and matcher are built in the constructor and shared by all later calls.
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

class ParsedMethod_regexInsensitiveMatch extends ParsedMethod {
    ParsedExpression param;
    PatternCompiler compiler;
    PatternMatcher matcher;
    /**
     * Compiled once in the constructor and only read afterwards, so every evaluation uses the same
     * pattern.
     */
    Pattern pattern;

    ParsedMethod_regexInsensitiveMatch (ParsedExpression left, List params, 
                                        int tt)
        throws WattExpressionException {
        super (left, tt);
        if (params == null || params.size () != 1) {
            ParsedInvocation.reportInvalidParamCount ("regexinsensitivematch");
        }
        // Only the first and sole element is used; the size check above requires exactly one.
        param = (ParsedExpression) params.elementAt (0);

        // The argument must be a quoted literal so its text is available for compiling here.
        if (!(param instanceof ParsedText)) {
            throw new WattExpressionException 
                (XqlExceptionBundle.class, 
                 XqlExceptionBundle.REGEXINSENSITIVEMATCH_QUOTED_STRING,
                 "");
        }
        String sParameter = ((ParsedText)param).getText ();

        compiler = new Perl5Compiler ();
        matcher = new Perl5Matcher ();
        try {
            // Case is ignored, so "a.c" matches "ABC" as well as "abc".
            pattern = compiler.compile (sParameter, 
                                        Perl5Compiler.CASE_INSENSITIVE_MASK); 
        }
        catch (MalformedPatternException mpe) {
            // A malformed pattern stops parsing with the ORO message wrapped in a
            // WattExpressionException.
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
                    // ORO matches requires the pattern to cover the entire value: "a.c" accepts
                    // "AbC" but rejects "xabc", which regexinsensitive would accept.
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
        // Null means no match, a null target, or no raw text.
        return null;
    }

    boolean isRelative () {
        return true;
    }

    String toXmlString (int t) {
        return (new StringBuffer()).append (ParsedExpression.tab (t) 
                                            + "<REGEXINSENSITIVEMATCH>\n" 
                            + param.toXmlString (t + 1)
                            + ParsedExpression.tab (t) 
                            + "</REGEXINSENSITIVEMATCH>\n")
            .toString ();
    }
    
    String toXqlString() {
        // The left operand is not written; only the method name and its argument appear.
        return (new StringBuffer()).append (("regexinsensitivematch(" 
                            + param.toXqlString()
                            + ")")).toString();
    }
}
