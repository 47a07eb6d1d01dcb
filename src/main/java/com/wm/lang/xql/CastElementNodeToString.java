/*
 * Extracts an element node's text and forwards it down the chain. The result type is the next
 * caster's.
 */
package com.wm.lang.xql;

import com.wm.lang.flow.WattEvaluationException;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;

/**
 * CastElementNodeToString
 */
class CastElementNodeToString extends Typecaster {
  Typecaster nextTypecaster;

  CastElementNodeToString(Typecaster nextTypecaster ) {
    this.nextTypecaster = nextTypecaster;
  }

  int getResultType() {
    return nextTypecaster.getResultType();
  }

  void setValue(TypedValue tv, Object value)
   throws WattEvaluationException, WMDocumentException {
    // The node's text is produced by Node.getText, and that text is what the next Typecaster
    // converts or rejects.
    String s = ((Node) value).getText();
    nextTypecaster.setValue(tv, s);
  }
}
