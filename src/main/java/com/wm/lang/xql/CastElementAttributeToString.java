/*
 * Reads an Attribute's value as a String and passes it to the wrapped Typecaster. The final type
 * and conversion therefore come from that next step, and getResultType simply reports that step's
 * type.
 */
package com.wm.lang.xql;

import com.wm.lang.flow.WattEvaluationException;
import com.wm.lang.xml.Attribute;
import com.wm.lang.xml.WMDocumentException;

/**
 * CastElementAttributeToString
 */
class CastElementAttributeToString extends Typecaster {
  Typecaster nextTypecaster;

  CastElementAttributeToString(Typecaster nextTypecaster ) {
    this.nextTypecaster = nextTypecaster;
  }

  int getResultType() {
    return nextTypecaster.getResultType();
  }

  void setValue(TypedValue tv, Object value)
   throws WattEvaluationException, WMDocumentException {
    String s = ((Attribute) value).getValue();
    nextTypecaster.setValue(tv, s);
  }
}
