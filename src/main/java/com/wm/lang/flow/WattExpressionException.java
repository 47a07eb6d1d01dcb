/*
 * A WattException subtype that adds nothing of its own. Each constructor passes its arguments
 * unchanged to the matching superclass constructor.
 */
package com.wm.lang.flow;

import com.wm.lang.widl.WattException;

public class WattExpressionException extends WattException {
	public WattExpressionException(Class flowExceptionBundle, String key, String moduleId) {
		super(flowExceptionBundle, key, moduleId);
	}

	public WattExpressionException(Class flowExceptionBundle, String key, String moduleId, String detail) {
		super(flowExceptionBundle, key, moduleId, detail);
	}

	/**
	 * The substitution array goes straight to the superclass, along with the bundle class, key and
	 * module id.
	 */
	public WattExpressionException(Class flowExceptionBundle, String key, String moduleId, Object[] subs) {
		super(flowExceptionBundle, key, moduleId, subs);
	}

    /**
     * TokenBuffer.throwCharacterException uses this form, with text that already names the bad
     * character and its code.
     */
    public WattExpressionException(String mess) {
        super(mess);
    }
}
