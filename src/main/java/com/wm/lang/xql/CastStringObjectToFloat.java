/*
 * Parses a String into a float TypedValue, and text that does not parse becomes an evaluation
 * error.
 */
package com.wm.lang.xql;

import com.wm.lang.flow.WattEvaluationException;
import com.wm.lang.xql.resources.XqlExceptionBundle;

/**
 * CastStringObjectToFloat
 */
class CastStringObjectToFloat extends Typecaster {

  int getResultType() {
    return TypedValue.TYPE_FLOAT;
  }

  void setValue(TypedValue tv, Object value)
   throws WattEvaluationException {
    try {
      // Float parsing trims surrounding whitespace and accepts forms such as "1e3" or "NaN". A
      // NumberFormatException is rethrown as TC_NOT_CAST_TO_FLOAT carrying the text.
      tv.setFloat(new Float((String) value).floatValue());
    } catch (NumberFormatException nfe) {
      throw new WattEvaluationException( XqlExceptionBundle.class, XqlExceptionBundle.TC_NOT_CAST_TO_FLOAT, "", (String) value );
    }
  }
}
