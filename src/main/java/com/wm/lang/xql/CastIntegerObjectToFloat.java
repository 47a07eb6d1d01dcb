/*
 * Widens an Integer to float, and magnitudes above 2^24 can round, so 16777217 is stored as
 * 16777216.
 */
package com.wm.lang.xql;

import com.wm.lang.flow.WattEvaluationException;

/**
 * CastIntegerObjectToFloat
 */
class CastIntegerObjectToFloat extends Typecaster {

  int getResultType() {
    return TypedValue.TYPE_FLOAT;
  }

  void setValue(TypedValue tv, Object value)
   throws WattEvaluationException {
    tv.setFloat(((Integer) value).intValue());
  }
}
