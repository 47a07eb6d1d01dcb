/*
 * Emits a fixed separator string between loop items; LoopToken.evalChild skips it once the last
 * item is reached, so it never trails the final item.
 */
package com.wm.util.template;

/**
 * LoopSeparatorToken
 *
 */
public class LoopSepToken extends EmptyToken {
    String value;

    public LoopSepToken() {}

    public LoopSepToken(String args) {
	super(args);
    }

    public void eval(Reporter r) {
	r.append(value);
    }

    public void eval(Reporter r, String enc_) {
	r.append(value);
    }

    public String getSepString() {
	return (value);
    }

    public boolean processArg(final String sub, final int iNdx) {
	if (super.processArg(sub, iNdx)) {
	    return true;
	}

	// A null argument is refused by returning false; any other argument replaces the separator.
	if (sub != null) {
	    value = sub;

	    return true;
	}

	return false;
    }

    public void setSepString(String value) {
	this.value  = value;
    }
}
