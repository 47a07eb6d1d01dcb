/*
 * Unwraps an Integer value into the TypedValue unchanged as an int and reports TYPE_INTEGER as its
 * type.
 */
package com.wm.lang.xql;

import com.wm.lang.flow.WattEvaluationException;

/**
 * CastIntegerObjectToInteger
 */
class CastIntegerObjectToInteger extends Typecaster {

  int getResultType() {
    return TypedValue.TYPE_INTEGER;
  }

  void setValue(TypedValue tv, Object value)
   throws WattEvaluationException {
    tv.setInteger(((Integer) value).intValue());
  }
}
