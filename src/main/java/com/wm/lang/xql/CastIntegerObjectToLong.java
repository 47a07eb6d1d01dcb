/*
 * Widens an Integer to long with no loss and stores it, reporting TYPE_LONG.
 */
package com.wm.lang.xql;

import com.wm.lang.flow.WattEvaluationException;

/**
 * CastIntegerObjectToLong
 */
class CastIntegerObjectToLong extends Typecaster {

  int getResultType() {
    return TypedValue.TYPE_LONG;
  }

  void setValue(TypedValue tv, Object value)
   throws WattEvaluationException {
    tv.setLong(((Integer) value).intValue());
  }
}
