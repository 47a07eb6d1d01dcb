/*
 * Parses a String into a long TypedValue, and failures become evaluation errors.
 */
package com.wm.lang.xql;

import com.wm.lang.flow.WattEvaluationException;
import com.wm.lang.xql.resources.XqlExceptionBundle;

/**
 * CastStringObjectToLong
 */
class CastStringObjectToLong extends Typecaster {

  int getResultType() {
    return TypedValue.TYPE_LONG;
  }

  void setValue(TypedValue tv, Object value)
   throws WattEvaluationException {
    try {
      // Surrounding spaces or text beyond the long range, such as "9223372036854775808", raise
      // NumberFormatException, which is reported as TC_NOT_CAST_TO_LONG.
      tv.setLong(Long.parseLong((String) value));
    } catch (NumberFormatException nfe) {
      throw new WattEvaluationException( XqlExceptionBundle.class, XqlExceptionBundle.TC_NOT_CAST_TO_LONG, "", (String) value );
    }      
  }
}
