/*
 * Implements the argument-free source() XQL method, which returns the model's source string for a
 * node target and yields null for targetType 6 without calling the model.
 */
package com.wm.lang.xql;

import com.wm.lang.flow.WattExpressionException;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.List;

class ParsedMethod_source extends ParsedMethod {
    ParsedMethod_source (ParsedExpression left, List params, int tt)
        throws WattExpressionException {
        super (left, tt);
        if (params != null) {
            // Any supplied argument list is reported as a bad parameter count, as source() takes
            // none.
            ParsedInvocation.reportInvalidParamCount ("source");
        }
    }

    int getResultType () { 
        return TypedValue.TYPE_STRING;
    }

    Object getValue (ObjectModel model, Object target)
        throws WMDocumentException {
        // 6: the target is an attribute
        if (targetType == 6) {
            // No attribute counterpart of getNodeSource is called, so this branch always gives
            // null.
            return null; 
        } else {
            return model.getNodeSource (target);
        }
    }

    String toXmlString (int t) {
        return (new StringBuffer()).append (ParsedExpression.tab (t) 
                            + "<SOURCE/>\n").toString();
    }
    
    String toXqlString() {
        return (new StringBuffer()).append (getOperandXql() 
                            + "source" + "()").toString();
    }
}
