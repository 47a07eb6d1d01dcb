/*
 * Holds the text a case token matches, taken from its argument with one pair of surrounding single
 * quotes removed.
 */
package com.wm.util.template;

public class CaseToken extends EmptyToken {
    String match;

    public CaseToken(String args) {
	super(args);
    }

    public String getMatch() {
	return (match);
    }

    public void init() {
	match = null;
    }

    public boolean processArg(final String sub, final int iNdx) {
	if (super.processArg(sub, iNdx)) {
	    return true;
	}

	// strip surrounding single quotes
	if (sub.length() > 2 && sub.charAt(0) == '\'' && sub.charAt(sub.length() - 1) == '\'') {
	    // For example, 'abc' gives abc, while '' has length 2 and is kept as it is.
	    match = sub.substring(1, sub.length() - 1);
	}
	else {
	    match = sub;
	}

	return true;
    }
}
