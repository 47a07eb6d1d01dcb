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
     * Filled lazily on the first failed cast. This cache is separate from IDataModel's.
     */
    static Class xqlExceptionBundleClass;

    /**
     * IllegalCast
     * default constructor
	 *
     */
    IllegalCast() {
    }

	static Class classForName(String klassName) {
		try {
			return Class.forName(klassName);
		}
		catch( ClassNotFoundException e ) {
			throw new NoClassDefFoundError( e.getMessage() );
		}
	}

    /**
     * getResultType
     * @return int, always error
     */
    int getResultType() { return -1; }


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
				xqlExceptionBundleClass != null
				? xqlExceptionBundleClass : 
				( xqlExceptionBundleClass = classForName("com.wm.lang.xql.resources.XqlExceptionBundle")),
              	XqlExceptionBundle.IDATA_ILLEGAL_CAST,
				"" );
        }
}
