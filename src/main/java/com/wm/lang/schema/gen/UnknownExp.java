package com.wm.lang.schema.gen;

/**
 * A definition the DTD compiler does not translate; it is skipped.
 */
class UnknownExp extends Expression {

	UnknownExp() {
	}

	void translate(Object definition, CompilerWorkspace workspace) {
	}
}
