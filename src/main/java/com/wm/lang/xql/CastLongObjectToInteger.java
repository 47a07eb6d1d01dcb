/*
 * Narrows a Long to int by keeping only its low 32 bits, so 4294967297L becomes 1.
 */
package com.wm.lang.xql;

import com.wm.lang.flow.WattEvaluationException;

/**
 * CastLongObjectToInteger
 */
class CastLongObjectToInteger extends Typecaster {

  int getResultType() {
    return TypedValue.TYPE_INTEGER;
  }

  void setValue(TypedValue tv, Object value)
   throws WattEvaluationException {
    tv.setInteger((int) ((Long) value).longValue());
  }
}
