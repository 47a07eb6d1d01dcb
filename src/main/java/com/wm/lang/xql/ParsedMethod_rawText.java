/*
 * Implements the argument-free rawtext() XQL method: getValue returns the target's raw text from
 * the ObjectModel, and any WMDocumentException the model throws passes straight through to the
 * caller.
 */
package com.wm.lang.xql;

import com.wm.lang.flow.WattExpressionException;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.List;

class ParsedMethod_rawText extends ParsedMethod {
    ParsedMethod_rawText (ParsedExpression left, List params, int tt)
        throws WattExpressionException {
        super (left, tt);
        if (params != null) {
            // A non-null params list is reported as a bad parameter count, since rawtext() takes
            // no arguments.
            ParsedInvocation.reportInvalidParamCount ("rawtext");
        }
    }

    int getResultType () { 
        return TypedValue.TYPE_STRING;
    }

    Object getValue (ObjectModel model, Object target)
        throws WMDocumentException {
        // 6: the target is an attribute
        if (targetType == 6) {
            // targetType 6 reads getAttributeRawText and all others read getNodeRawText, the same
            // split the regex and stringmatch methods use before they test a value.
            return model.getAttributeRawText (target);
        } else {
            return model.getNodeRawText (target);
        }
    }

    String toXmlString (int t) {
        return (new StringBuffer()).append (ParsedExpression.tab (t) 
                            + "<RAWTEXT/>\n").toString();
    }
    
    String toXqlString() {
        return (new StringBuffer()).append (getOperandXql() 
                            + "rawtext" + "()").toString();
    }
}
