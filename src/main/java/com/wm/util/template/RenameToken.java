package com.wm.util.template;

import com.wm.data.IDataCursor;

/**
 * Copies, moves or renames a key within the current scope.
 */
public class RenameToken extends EmptyToken {
    String name;
    String newname;
    boolean  copy;

    public RenameToken(String args) {
	super(args);
    }

    /*
       @param source source key
       @param target target key
       @param copy if true, the source key is not removed
    */
    public RenameToken(String source, String target, boolean copy) {
	name     = source;
	newname  = target;
	this.copy  = copy;
    }

    public void eval(Reporter r) {
	eval(r, null);
    }

    public void eval(Reporter r, String enc_) {
	if (name == null) {
	    return;
	}

	if (name.equals(newname)) {
	    return;
	}

	Object        value;
	IDataCursor   idhc;

	// With $key, the loop's current key string is copied to newname. copy is forced on, and the
	// field stays true until init() runs.
	if (name.equals("$key")) {
	    String  key = newname;     // assume variable for now
	    value = r.key;
	    idhc  = r.keyCursor;
	    copy  = true;
	}
	else {
	    String  key = name;     // assume variable for now
	    idhc  = r.getCursor(name, r.current);

	if (idhc == null) {
	    // source variable does not exist
	    return;
	}

	    value = idhc.getValue();
	}

	IDataCursor  id  = r.current.getCursor();

	// An existing target is overwritten. On a move, the source is blanked to "" rather than
	// removed.
	if (id.first(newname)) {
	    // new name is already set
	    id.setValue(value);   // overwrite value in new location

	    if (!copy) {
		idhc.setValue("");
	    }
	}
	else if (copy || name.equals("$key")) {
	    // A new key is appended after the last key of the current scope.
	    id.last();
	    id.insertAfter(newname, value);
	}
	else {
	    // "move" is same as renaming in a dualarray
	    idhc.setKey(newname);
	}
    }

    public String getSourceVar() {
	return (name);
    }

    public String getTargetVar() {
	return (newname);
    }

    public void init() {
	copy  = false;
    }

    public boolean isCopy() {
	return (copy);
    }

    /**
     * The first non-option argument is the source; every later one overwrites the target.
     */
    public boolean processArg(String s, final int iNdx) {
	if (super.processArg(s, iNdx)) {
	    return true;
	}

	if (s.equals("-copy")) {
	    copy = true;
	}
	else if (name == null) {
	    name = s;
	}
	else {
	    newname = s;
	}

	return true;
    }
}
