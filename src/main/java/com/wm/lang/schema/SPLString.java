/*
 * Wraps a string so the sort utility orders it ignoring case: "Apple" and "apple" compare as 0,
 * and so does any non-SPLString.
 */
package com.wm.lang.schema;

import com.wm.util.sort.Sortable;

class SPLString implements Sortable {
    String _value;

    SPLString(String value) {
        _value = value;
    }

    public int compare(Sortable other, boolean accending, int method) {
	if(other instanceof SPLString) {
	    return this._value.toLowerCase().compareTo(((SPLString)other).getValue().toLowerCase());
	} else {
	    return 0;
	}
    }

    String getValue() {
	return _value;
    }
}
