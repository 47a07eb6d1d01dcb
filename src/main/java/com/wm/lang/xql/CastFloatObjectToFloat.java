/*
 * Unwraps a Float value into the TypedValue as a float, reporting TYPE_FLOAT.
 */
package com.wm.lang.xql;

import com.wm.lang.flow.WattEvaluationException;

/**
 * CastFloatObjectToFloat
 */
class CastFloatObjectToFloat extends Typecaster {

  int getResultType() {
    return TypedValue.TYPE_FLOAT;
  }

  void setValue(TypedValue tv, Object value)
   throws WattEvaluationException {
    tv.setFloat(((Float) value).floatValue());
  }
}
