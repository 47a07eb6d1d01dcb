/*
 * Implements stringmatch(...). The constructor builds one com.wm.util StringMatcher from a single
 * quoted-string argument. getValue returns the target's raw text when that matcher's match accepts
 * it, and null otherwise. Unlike the regex methods, evaluation takes no lock on the matcher.
 */
package com.wm.lang.xql;

import com.wm.lang.flow.WattExpressionException;
import com.wm.lang.xml.WMDocumentException;
import com.wm.lang.xql.resources.XqlExceptionBundle;
import com.wm.util.List;
import com.wm.util.StringMatcher;

class ParsedMethod_stringMatch extends ParsedMethod {
    ParsedExpression param;
    /**
     * Built once from the literal argument and reused for every evaluation.
     */
    StringMatcher matcher;

    ParsedMethod_stringMatch (ParsedExpression left, List params, int tt)
        throws WattExpressionException {
        super (left, tt);
        if (params == null || params.size () != 1) {
            ParsedInvocation.reportInvalidParamCount ("stringmatch");
        }
        param = (ParsedExpression) params.elementAt (0);

        // The argument must be a quoted literal so the matcher can be built at parse time.
        if (!(param instanceof ParsedText)) {
            throw new WattExpressionException 
                (XqlExceptionBundle.class, 
                 XqlExceptionBundle.STRINGMATCH_QUOTED_STRING,
                 "");
        }
        String sParameter = ((ParsedText)param).getText ();

        try {
            // Any exception from building the matcher is rewrapped as a WattExpressionException,
            // so parse failures share one type.
            matcher = new StringMatcher(sParameter); 
        }
        catch (Exception mpe) {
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
                // A null raw text is skipped before match is called; the value itself is returned
                // on success.
                if (val != null && matcher.match (val)) {
                    return val;
                }
            }
        } else {
            if (target != null) {
                String val = model.getNodeRawText (target);
                if (val != null && matcher.match (val)) {
                    return val;
                }
            }
        }
        // Null covers a null target, missing raw text, or a rejected value.
        return null;
    }

    boolean isRelative () {
        return true;
    }

    String toXmlString (int t) {
        return (new StringBuffer()).append (ParsedExpression.tab (t) 
                                            + "<STRINGMATCH>\n" 
                            + param.toXmlString (t + 1)
                            + ParsedExpression.tab (t) 
                            + "</STRINGMATCH>\n")
            .toString ();
    }
    
    String toXqlString() {
        // Writes only stringmatch(...) and its argument; the left operand is left out.
        return (new StringBuffer()).append (("stringmatch(" 
                            + param.toXqlString()
                            + ")")).toString();
    }
}
