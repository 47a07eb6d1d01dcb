/*
 * Parses a String into an int TypedValue and reports failures as evaluation errors.
 */
package com.wm.lang.xql;

import com.wm.lang.flow.WattEvaluationException;
import com.wm.lang.xql.resources.XqlExceptionBundle;

/**
 * CastStringObjectToInteger
 */
class CastStringObjectToInteger extends Typecaster {

  int getResultType() {
    return TypedValue.TYPE_INTEGER;
  }

  void setValue(TypedValue tv, Object value)
   throws WattEvaluationException {
    try {
      // parseInt does not trim, so " 5" fails. Out-of-range text such as "2147483648" also fails,
      // and both become TC_NOT_CAST_TO_INTEGER.
      tv.setInteger(Integer.parseInt((String) value));
    } catch (NumberFormatException nfe) {
      throw new WattEvaluationException( XqlExceptionBundle.class, XqlExceptionBundle.TC_NOT_CAST_TO_INTEGER, "", (String) value );
    }      
  }
}
