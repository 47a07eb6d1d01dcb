/*
 * Asks the IDataModel for the text of the given node and forwards that String to the wrapped
 * Typecaster. The result type follows that next caster, so this class only supplies the
 * node-to-text step.
 */
package com.wm.lang.xql;

import com.wm.lang.flow.WattEvaluationException;
import com.wm.lang.xml.WMDocumentException;

/**
 * CastIDataNodeToString
 */
class CastIDataNodeToString extends Typecaster {
  Typecaster nextTypecaster;
  IDataModel model;

  CastIDataNodeToString(Typecaster nextTypecaster, IDataModel model ) {
    this.nextTypecaster = nextTypecaster;
    this.model = model;
  }

  int getResultType() {
    return nextTypecaster.getResultType();
  }

  void setValue(TypedValue tv, Object value)
   throws WattEvaluationException, WMDocumentException {
    String s = model.getNodeText(value);
    nextTypecaster.setValue(tv, s);
  }
}
