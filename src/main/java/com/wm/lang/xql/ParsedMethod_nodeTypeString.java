/*
 * Implements the nodetypestring() XQL method, which takes no arguments and evaluates to a string
 * naming the kind of node the target is.
 */
package com.wm.lang.xql;

import com.wm.lang.flow.WattExpressionException;
import com.wm.util.List;

class ParsedMethod_nodeTypeString extends ParsedMethod {
    ParsedMethod_nodeTypeString (ParsedExpression left, List params, int tt)
        throws WattExpressionException {
        super (left, tt);
        // A non-null params list is reported as a bad parameter count, because the method accepts
        // no arguments.
        if (params != null) {
            ParsedInvocation.reportInvalidParamCount ("nodetypestring");
        }
    }

    int getResultType () { 
        return TypedValue.TYPE_STRING;
    }

    Object getValue (ObjectModel model, Object target) {
        // 6: the target is an attribute
        if (targetType == 6) {
            // For targetType 6 the answer is a fixed literal and the ObjectModel is not consulted
            // at all.
            return "attribute";
        } else {
            // Every other target type defers to the model, so the model alone decides the spelling
            // of the type name.
            return model.getNodeTypeString (target);
        }
    }

    String toXmlString (int t) {
        return (new StringBuffer()).append (ParsedExpression.tab (t) 
                            + "<NODETYPESTRING/>\n").toString();
    }
    
    String toXqlString() {
        return (new StringBuffer()).append (getOperandXql() 
                            + "nodetypestring" + "()").toString();
    }
}
