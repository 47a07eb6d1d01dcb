package com.wm.lang.xql;

import com.wm.lang.flow.WattEvaluationException;
import com.wm.lang.xml.WMDocumentException;
import com.wm.lang.xql.resources.XqlExceptionBundle;

/**
 * IllegalCast is used when the data model prohibits a cast.
 *
 */

class IllegalCast extends Typecaster {

    /**
     * IllegalCast
     * default constructor
	 *
     */
    IllegalCast() {
    }

    /**
     * getResultType
     * @return int, always error
     */
    int getResultType() { return TypedValue.TYPE_UNKNOWN; }


/**
 * setValue
 * Always fails with an illegal cast error.
 * @param resultToSet - TypedValue, the value to return
 * @param obj - Object, the new value.
 */ 
  void setValue(TypedValue resultToSet, Object obj)
        throws WattEvaluationException, WMDocumentException {
       		// Every cast through this caster fails. resultToSet is never changed.
       		throw new WattEvaluationException(
				XqlExceptionBundle.class,
              	XqlExceptionBundle.IDATA_ILLEGAL_CAST,
				"" );
        }
}
