/*
 * Stores a String value as it is in the TypedValue, reporting TYPE_STRING as its type.
 */
package com.wm.lang.xql;

import com.wm.lang.flow.WattEvaluationException;

/**
 * CastStringObjectToString
 */
class CastStringObjectToString extends Typecaster {

  int getResultType() {
    return TypedValue.TYPE_STRING;
  }

  void setValue(TypedValue tv, Object value)
   throws WattEvaluationException {
    tv.setString((String) value);
  }
}
