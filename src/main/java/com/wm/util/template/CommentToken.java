/*
 * Writes nothing: both eval methods are empty, and processArg accepts and discards every argument.
 */
package com.wm.util.template;

public class CommentToken extends TemplateToken {
    public CommentToken (String s) {
	super(s);
    }

    public void eval(Reporter report) {
    }

    public void eval(Reporter report, String enc_) {
    }

    public boolean processArg(final String sub, final int iNdx) {
	return true;
    }
}
