/*
 * Turns the words true and false into a boolean TypedValue. Any other text is an evaluation error.
 */
package com.wm.lang.xql;

import com.wm.lang.flow.WattEvaluationException;
import com.wm.lang.xql.resources.XqlExceptionBundle;

/**
 * CastStringObjectToBoolean
 */
class CastStringObjectToBoolean extends Typecaster {

  int getResultType() {
    return TypedValue.TYPE_BOOLEAN;
  }

  void setValue(TypedValue tv, Object value)
   throws WattEvaluationException {
    String s = (String) value;
    // The match ignores letter case, so "True" and "FALSE" are accepted. Text with surrounding
    // spaces, or "1", matches neither word.
    if (s.equalsIgnoreCase("TRUE")) {
      tv.setBoolean(true);
    } else if (s.equalsIgnoreCase("FALSE")) {
      tv.setBoolean(false);
    } else {
      // The rejected text goes into the exception as its argument, so the message shows what could
      // not be cast.
      throw new WattEvaluationException( XqlExceptionBundle.class, XqlExceptionBundle.TC_NOT_CAST_TO_BOOL, "", s );
    }    
  }
}
