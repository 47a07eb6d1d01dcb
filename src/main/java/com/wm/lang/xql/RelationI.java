/*
 * Base for case-insensitive string orderings, fixed to compared type 3. The right value is
 * upper-cased once when it is set, so subclasses only upper-case the left.
 */
package com.wm.lang.xql;

import com.wm.lang.flow.WattEvaluationException;
import com.wm.lang.xml.WMDocumentException;

abstract class RelationI extends Relation {

    int getComparedType() {
        return 3;
    }

    void setRValue (ResultSet rightResults)
      throws WattEvaluationException, WMDocumentException {

        super.setRValue (rightResults);
        rvalue.setString (rvalue.getString().toUpperCase());
    }
}
