/*
 * Converts a Long to float, and magnitudes above 2^24 may round to the nearest float value.
 */
package com.wm.lang.xql;

import com.wm.lang.flow.WattEvaluationException;

/**
 * CastLongObjectToFloat
 */
class CastLongObjectToFloat extends Typecaster {

  int getResultType() {
    return TypedValue.TYPE_FLOAT;
  }

  void setValue(TypedValue tv, Object value)
   throws WattEvaluationException {
    tv.setFloat(((Long) value).longValue());
  }
}
