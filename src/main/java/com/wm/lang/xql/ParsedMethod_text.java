/*
 * Implements the argument-free text() XQL method, which returns the target's text through
 * getAttributeText or getNodeText depending on targetType; unlike rawtext(), it calls the model's
 * text accessors rather than its raw-text ones.
 */
package com.wm.lang.xql;

import com.wm.lang.flow.WattExpressionException;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.List;

class ParsedMethod_text extends ParsedMethod {
    ParsedMethod_text (ParsedExpression left, List params, int tt)
        throws WattExpressionException {
        super (left, tt);
        if (params != null) {
            // A non-null params list is reported as a bad parameter count.
            ParsedInvocation.reportInvalidParamCount ("text");
        }
    }

    int getResultType () { 
        return TypedValue.TYPE_STRING;
    }

    Object getValue (ObjectModel model, Object target)
        throws WMDocumentException {
        // 6: the target is an attribute
        if (targetType == 6) {
            // targetType 6 uses the attribute accessor; any other type uses getNodeText.
            return model.getAttributeText (target);
        } else {
            return model.getNodeText (target);
        }
    }

    String toXmlString (int t) {
        return (new StringBuffer()).append (ParsedExpression.tab (t) 
                            + "<TEXT/>\n").toString();
    }
    
    String toXqlString() {
        // Prefixes the rendered left operand, so the XQL reads as operand followed by text().
        return (new StringBuffer()).append (getOperandXql() 
                            + "text" + "()").toString();
    }
}
