/*
 * A WattException subtype whose constructors only pass their arguments on to the matching
 * superclass constructor. It adds no state or behaviour of its own.
 */
package com.wm.lang.flow;

import com.wm.lang.widl.WattException;

public class WattEvaluationException extends WattException {
	public WattEvaluationException(Class flowExceptionBundle, String key, String moduleId) {
		super(flowExceptionBundle, key, moduleId);
	}

	public WattEvaluationException(Class flowExceptionBundle, String key, String moduleId, String detail) {
		super(flowExceptionBundle, key, moduleId, detail);
	}

	/**
	 * The substitution array goes straight to the superclass, along with the bundle class, key and
	 * module id.
	 */
	public WattEvaluationException(Class flowExceptionBundle, String key, String moduleId, Object[] subs) {
		super(flowExceptionBundle, key, moduleId, subs);
	}

    /**
     * Takes finished message text in place of a bundle key.
     */
    public WattEvaluationException(String mess) {
        super(mess);
    }
}
