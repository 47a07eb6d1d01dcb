/*
 * Unwraps a Boolean value into the TypedValue as a primitive boolean and reports TYPE_BOOLEAN.
 */
package com.wm.lang.xql;

import com.wm.lang.flow.WattEvaluationException;

/**
 * CastBooleanObjectToBoolean
 */
class CastBooleanObjectToBoolean extends Typecaster {

  int getResultType() {
    return TypedValue.TYPE_BOOLEAN;
  }

  void setValue(TypedValue tv, Object value)
   throws WattEvaluationException {
    tv.setBoolean(((Boolean) value).booleanValue());
  }
}
