/*
 * Implements the argument-free prefix() XQL method, which returns the prefix part of the target's
 * name as a string, choosing between the model's attribute and node accessors by targetType.
 */
package com.wm.lang.xql;

import com.wm.lang.flow.WattExpressionException;
import com.wm.util.List;

class ParsedMethod_prefix extends ParsedMethod {
    ParsedMethod_prefix (ParsedExpression left, List params, int tt)
        throws WattExpressionException {
        super (left, tt);
        if (params != null) {
            // Any supplied parameter list is reported as a bad parameter count, since prefix()
            // takes none.
            ParsedInvocation.reportInvalidParamCount ("prefix");
        }
    }

    int getResultType () { 
        return TypedValue.TYPE_STRING;
    }

    Object getValue (ObjectModel model, Object target) {
        // 6: the target is an attribute
        if (targetType == 6) {
            // targetType 6 routes to the attribute accessor; all other types go to
            // getNodeNamePrefix, so the model decides what a name without a prefix yields.
            return model.getAttributeNamePrefix (target);
        } else {
            return model.getNodeNamePrefix (target);
        }
    }

    String toXmlString (int t) {
        return (new StringBuffer()).append (ParsedExpression.tab (t) 
                            + "<PREFIX/>\n").toString();
    }
    
    String toXqlString() {
        return (new StringBuffer()).append (getOperandXql() 
                            + "prefix" + "()").toString();
    }
}
