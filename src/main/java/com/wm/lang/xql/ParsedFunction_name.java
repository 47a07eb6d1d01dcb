/*
 * Represents the XQL name("...") call, which selects the element children of the context node
 * whose name equals a quoted string. The constructor validates the call at parse time and stores
 * the converted name. addToResults then collects the matching children, getBoolean only tests
 * whether one exists, and the two to-string methods turn the call back into tree text or query
 * text.
 */
package com.wm.lang.xql;

import com.wm.lang.flow.WattEvaluationException;
import com.wm.lang.flow.WattExpressionException;
import com.wm.lang.xml.WMDocumentException;
import com.wm.lang.xql.resources.XqlExceptionBundle;
import com.wm.util.List;
import com.wm.util.Name;

class ParsedFunction_name extends ParsedFunction {
    /**
     * Set only when the constructor gets a valid single argument; it is the match value for both
     * lookups and for printing.
     */
    Name            name;
    
    ParsedFunction_name(List paramList, int dotResultType) throws WattExpressionException {
        super();
        String nameStr;
        // check parameter list
        if (paramList != null) {
            if (paramList.size() != 1)
                ParsedInvocation.reportInvalidParamCount("name");
            ParsedExpression param = (ParsedExpression)paramList.elementAt(0);
            // Only a literal text argument is accepted, so the name is fixed at parse time rather
            // than computed for each node.
            if (! (param instanceof ParsedText))
                throw new WattExpressionException(XqlExceptionBundle.class, XqlExceptionBundle.NAME_QUOTED_STRING,"");
            nameStr = ((ParsedText)param).getText();
            if (nameStr.length() == 0)
                throw new WattExpressionException(XqlExceptionBundle.class, XqlExceptionBundle.NAME_NON_EMPTY_STRING,"");
            // check result type of context expression (5 = node set)
            if (dotResultType != TypedValue.TYPE_NODE)
                throw new WattExpressionException(XqlExceptionBundle.class, XqlExceptionBundle.ONLY_NODE_HAS_CHILD,"");
            // get name
            name = Name.create(nameStr);
        } else {
            ParsedInvocation.reportInvalidParamCount("name");
        }
    }
    
    void addToResults(QueryContext cx, ReferenceNode refNode, ResultSet results) throws WattEvaluationException, WMDocumentException { 
        // Children of any element type are considered and filtered by TYPE_NAME against the stored
        // name, and the matches go into results.
        cx.getModel().addElementChildren(refNode.getNode(), ObjectModel.TYPE_ASTERISK, null, ObjectModel.TYPE_NAME, name, results);
    }
    
    boolean getBoolean(QueryContext cx, ReferenceNode refNode) throws WattEvaluationException, WMDocumentException { 
        return cx.getModel().hasElementChildren(refNode.getNode(), ObjectModel.TYPE_ASTERISK, null, ObjectModel.TYPE_NAME, name); 
    }
    
    int getResultType() { return TypedValue.TYPE_NODE; }
    
    boolean isRelative() { return true; }
    
    String toXmlString(int indent) { return tab(indent) + "<NAME>" + name + "</NAME>\n"; }
    
    String toXqlString() {
        // A double quote anywhere in the name switches to single quotes, so name a"b prints
        // as name('a"b').
        if (name.toString().indexOf('"') >= 0)
            return "name('" + name + "')";
        return "name(\"" + name + "\")";
    }
}
