/*
 * Implements the argument-free value() XQL method, which returns the target's value as a string
 * from the ObjectModel, using getAttributeValue for targetType 6 and getNodeValue for every other
 * type.
 */
package com.wm.lang.xql;

import com.wm.lang.flow.WattExpressionException;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.List;

class ParsedMethod_value extends ParsedMethod {
    ParsedMethod_value (ParsedExpression left, List params, int tt)
        throws WattExpressionException {
        super (left, tt);
        if (params != null) {
            // Any supplied parameter list is reported as a bad parameter count.
            ParsedInvocation.reportInvalidParamCount ("value");
        }
    }

    int getResultType () { 
        return TypedValue.TYPE_STRING;
    }

    Object getValue (ObjectModel model, Object target)
        throws WMDocumentException {
        // 6: the target is an attribute
        if (targetType == 6) {
            // The model decides what a value is for each kind; this method only picks the
            // accessor.
            return model.getAttributeValue (target);
        } else {
            return model.getNodeValue (target);
        }
    }

    String toXmlString (int t) {
        return (new StringBuffer()).append (ParsedExpression.tab (t) 
                            + "<VALUE/>\n").toString();
    }
    
    String toXqlString() {
        // Prefixes the rendered left operand, so the XQL reads as operand followed by value().
        return (new StringBuffer()).append (getOperandXql() 
                            + "value" + "()").toString();
    }
}
