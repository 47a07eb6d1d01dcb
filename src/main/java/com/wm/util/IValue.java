/*
 * Holds an own value over an inherited fallback; a null own value counts as inherited, and
 * getValue(def) returns def only when both are null.
 */
package com.wm.util;

public class IValue {
	Object inherited;
	Object value;

	public Object getValue() {
		if (value != null) {
			return value;
		}
		return inherited;
	}

	public Object getValue(Object def) {
		if (value != null) {
			return value;
		} else if (inherited != null) {
			return inherited;
		}
		return def;
	}

	public void inherit(Object value) {
		inherited = value;
	}

	public boolean isInherited() {
		if (value == null) {
			return true;
		}
		return false;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
