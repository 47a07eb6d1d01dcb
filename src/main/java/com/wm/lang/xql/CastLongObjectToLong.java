/*
 * Unwraps a Long value into the TypedValue unchanged as a long, reporting TYPE_LONG.
 */
package com.wm.lang.xql;

import com.wm.lang.flow.WattEvaluationException;

/**
 * CastLongObjectToLong
 */
class CastLongObjectToLong extends Typecaster {

  int getResultType() {
    return TypedValue.TYPE_LONG;
  }

  void setValue(TypedValue tv, Object value)
   throws WattEvaluationException {
    tv.setLong(((Long) value).longValue());
  }
}
