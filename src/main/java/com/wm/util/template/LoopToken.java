/*
 * Repeats its child tokens over a named value or over the current scope, for arrays, Vectors,
 * Tables and IData. It either covers every item in one eval or one item per step call. Each item's
 * position goes into report.INDEX and the last flag. IData items become the children's scope,
 * while -struct walks the keys of one IData and sets report.key for each entry. Step mode keeps
 * its progress in target, index and len between calls and clears target when done. With -eol, the
 * closing string token is split at its first newline into per-item and trailing text.
 */
package com.wm.util.template;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataPortable;
import com.wm.util.JournalLogger;
import com.wm.util.Table;
import com.wm.util.Values;
import com.wm.util.coder.IDataCodable;
import com.wm.util.coder.ValuesCodable;

import java.util.Vector;

public class LoopToken extends TemplateToken {

    String        name;
    boolean       eol;
    String        eolTok;
    String        eolRem;
    boolean       struct;
    boolean       xpriv;
    /**
     * Set only by the three-argument constructor; then each step call handles one item and target
     * holds the collection between calls.
     */
    boolean       step;


    /**
     * Per-run state kept in fields so step can resume. hasMoreElements compares index with len -
     * 1; for example, index 1 of len 3 gives true.
     */
    int           index;
    boolean       last;
    int           len;
    Object        target;
    IDataCursor   cursor;

    public LoopToken(String args) {
	super(args);
    }

    public LoopToken(String name, boolean struct, boolean xpriv) {
	this.name     = name;
	this.struct   = struct;
	this.xpriv    = xpriv;

	this.step = true;
    }

    public void eval(Reporter report) {
	eval(report, null);
    }

    public void eval(Reporter report, String enc_) {
	// A struct loop with no name walks the current scope itself; otherwise the name is looked up
	// through the reporter. Wrapper types are unwrapped to IData, and a struct loop over anything
	// else returns without output.
	Object scope  = (struct && (name == null)) ? report.current : report.get(name);
	if (!(scope instanceof Table)) {
	    if (scope instanceof IDataCodable) {
		scope = ((IDataCodable) scope).getIData();
	    }
	    else if (!(scope instanceof IData) && (scope instanceof ValuesCodable)) {
		scope = ((ValuesCodable) scope).getValues();
	    }
	    else if (scope instanceof IDataPortable) {
		scope = ((IDataPortable) scope).getAsData();
	    }
	    else if (struct && (scope instanceof IData == false)) {
		return;            // Nothing to do
	    }
	}

	last = false;
	// A string value runs the children once, as a single item.
	if (scope instanceof String) {
	    super.eval(report, enc_);

	    return;
	}

	if (scope instanceof Object[]) {
	    Object[] ary = (Object[]) scope;
	    evalArray(report, ary, enc_);
	}
	else if (scope instanceof Vector) {
	    Vector v = (Vector) scope;
	    evalVector(report, v, enc_);
	}
	else if (scope instanceof Table) {
	    Table t = (Table) scope;
	    evalTable(report, t, enc_);
	}
	else if (scope instanceof IData) {
	    IData c = (IData) scope;
	    evalCodable(report, c, enc_);
	}
	else if (JournalLogger.isLogEnabledDebugPlus(6, 13, JournalLogger.FAC_REPORTER)) {
	    JournalLogger.logDebugPlus(6, 13, JournalLogger.FAC_REPORTER, (scope != null) ? scope.toString() : "null");
	}

	// The text after the closing newline is written once after the loop, even when no item was
	// produced.
	if (eolRem != null) {
	    report.append(eolRem);
	}

	if (!step) {
	    // if we are not performing a step evaluation,
	    // then reset the index (we're done)
	    report.INDEX = -1;
	}
    }

    private void evalArray(Reporter report, Object[] ary, final String enc_) {
	len = ary.length;

	if (!step) {
	    index = 0;

	    while (index < len) {
		stepArray(report, ary, enc_);

		index++;
	    }

	    return;
	}

	// else we are stepping so we should only set target if it's null
	if (target == null) {
	    // On the first step call target is null, so the array is stored and index starts at -1 so
	    // the increment lands on 0. With len 2, two calls visit items 0 and 1, and a third call
	    // reaches index 2 and clears target.
	    target  = ary;
	    index   = -1;
	}

	index++;

	if (index < len) {
	    stepArray(report, ary, enc_);
	}
	else {
	    target = null;
	}
    }

    public void evalChild(Reporter report, Object o, final String enc_) {
	if (o instanceof LoopSepToken) {
	    // The separator is skipped once last is set, so with three items it appears in the first
	    // two iterations only.
	    if (!last) {
		LoopSepToken  ls = (LoopSepToken) o;
		ls.eval(report, enc_);
	    }

	    return;
	}


	// Value tokens get the loop's name and struct flag so they can resolve against the current
	// item.
	if (o instanceof ValueToken) {
	    ValueToken  vt = (ValueToken) o;
	    vt.evalLoopValue(report, enc_, name, struct);
	}
	else {
	    super.evalChild(report, o, enc_);
	}
    }

    private void evalCodable(Reporter report, IData c, final String enc_) {
	if (struct) {
	    // Runs on every full evaluation or on the first step. It pushes the IData as a scope,
	    // counts its keys and opens a fresh cursor, because the counting cursor has already
	    // reached the end.
	    if (!step || (step && (target == null))) {


		report.pushVal(c);

		len = 0;
		IDataCursor  id  = c.getCursor();

		while (id.next()) {
		    len++;
		}
		id.destroy();

		//refresh the cursor
		cursor = c.getCursor();

		if (step) {
		    target = c;
		    index  = -1;
		}
	    }

	    if (!step) {
		index = 0;

		// index++ < len runs len times and stepCodable sees index 1 to len. With len 3 it sees 1,
		// 2, 3, and index == len marks the last key.
		while (index++ < len) {
		    stepCodable(report, c, enc_);
		}

		cursor.destroy();
		report.popVal();

		return;
	    }

	    // Keys that stepCodable rejects are skipped, so one step yields one emitted entry; going
	    // past len pops the scope, destroys the cursor and clears target.
	    do {
		index++;
		if (index >= len) {
		    cursor.destroy();
		    report.popVal();
		    target  = null;

		    return;
		}
	    } while (!stepCodable(report, c, enc_));

	    return;
	}

	// A non-struct IData counts as one item: the children run once with it as their scope.
	len = 1;
	evalChildrenInScope(report, c, enc_);
    }

    private void evalTable(Reporter report, Table t, final String enc_) {

	len = t.getRowCount();

	if (!step) {
	    index = 0;

	    while (index < len) {
		stepTable(report, t, enc_);

		index++;
	    }

	    return;
	}

	// else we are stepping so we should only set target if it's null
	if (target == null) {
	    // Uses the same step protocol as evalArray: the first call starts at -1, each call
	    // advances one row, and passing the last row clears target.
	    target  = t;
	    index   = -1;
	}

	index++;

	if (index < len) {
	    stepTable(report, t, enc_);
	}
	else {
	    target = null;
	}
    }

    private void evalVector(Reporter report, Vector v, final String enc_) {
	// Vectors are always walked in full, and step never resumes them because target is not set
	// here. Elements of other types produce no output and no eolTok, but still count toward INDEX
	// and last.
	int len = v.size();

	for (int i = 0; i < len; i++) {
	    if (i == (len - 1)) {
		last = true;
	    }

	    report.INDEX = i;

	    Object  o  = v.elementAt(i);
	    IData   c  = null;

	    if (o instanceof Table) {
		c = ((ValuesCodable) o).getValues();
	    }
	    else if (o instanceof IData) {
		c = (IData) o;
	    }
	    else if (o instanceof IDataCodable) {
		c = ((IDataCodable) o).getIData();
	    }
	    else if (o instanceof ValuesCodable) {
		c = ((ValuesCodable) o).getValues();
	    }
	    else if (o instanceof IDataPortable) {
		c = ((IDataPortable) o).getAsData();
	    }

	    if (c != null) {
		evalChildrenInScope(report, c, enc_);

		if (eolTok != null) {
		    report.append(eolTok);
		}
	    }
	}
    }

    public boolean getExcludePrivate() {
	return (xpriv);
    }

    public String getName() {
	return (name);
    }

    public boolean getStruct() {
	return (struct);
    }

    public boolean hasMoreElements() {
	return (index < (len - 1));
    }

    public boolean isEmpty() {
	return (len == 0);
    }

    public boolean isEndToken(Object token) {
	if (token instanceof EndToken) {
	    return (true);
	}

	// With -eol, a string token containing a newline also ends the loop body. It is split after
	// the first newline, so "a\nb" gives eolTok "a\n" and eolRem "b".
	if ((token instanceof String) && eol) {
	int  idx = ((String) token).indexOf('\n');

	if (idx >= 0) {
	    eolTok  = ((String) token).substring(0, idx + 1);
	    eolRem  = ((String) token).substring(idx + 1);

	    return (true);
	}
    }

	return (false);
    }

    public boolean isLast() {
	return (last);
    }
    public boolean processArg(String s, final int iNdx) {
	if (super.processArg(s, iNdx)) {
	    return true;
	}

	// Arguments starting with '-' are flags, and unknown flags are accepted and ignored. Anything
	// else becomes the loop name, and with no name the loop is forced into struct mode over the
	// current scope.
	if (s.charAt(0) == '-') {
	    if (s.equals("-eol")) {
		eol = true;

		return true;
	    }
	    if (s.equals("-struct")) {
		struct = true;

		return true;
	    }
	    if (s.equals("-excludeprivate")) {
		xpriv = true;

		return true;
	    }
	}
	else {
	    name = s;
	}


	if (name == null) {
	    struct = true;
	}

	return true;
    }

    public void step(Reporter report) { step(report, null); }
    public void step(Reporter report, String enc_) {

	// Resumes the collection the previous eval stored; nothing happens when target is null.
	if (target instanceof Object[]) {
	    evalArray(report, (Object[]) target, enc_);
	}
	else if (target instanceof IData) {
	   evalCodable(report, (IData) target, enc_);
	}
	else if (target instanceof Table) {
	    evalTable(report, (Table) target, enc_);
	}
    }

    private void stepArray(Reporter report, Object[] ary, final String enc_) {
	if (this.index == (len - 1)) {
	    this.last = true;
	}

	report.INDEX = this.index;

	// String arrays and other element types run the children without a new scope; elements that
	// yield IData become the scope for that iteration.
	if (ary instanceof String[][]) {
	    super.eval(report, enc_);
	}
	else if (ary instanceof String[]) {
	    super.eval(report, enc_);
	}
	else if (ary instanceof IData[]) {
	    IData  c = ((IData[]) ary)[this.index];
	    evalChildrenInScope(report, c, enc_);
	}
	else if (ary instanceof ValuesCodable[]) {
	    IData  c = ((ValuesCodable[]) ary)[this.index].getValues();
	    evalChildrenInScope(report, c, enc_);
	}
	else if (ary instanceof IDataCodable[]) {
	    IData  c = ((IDataCodable[]) ary)[this.index].getIData();
	    c = Values.use(c);
	    evalChildrenInScope(report, c, enc_);
	}
	else if (ary instanceof IDataPortable[]) {
	    IData  c = ((IDataPortable[]) ary)[this.index].getAsData();
	    c = Values.use(c);
	    evalChildrenInScope(report, c, enc_);
	}
	else {
	    super.eval(report, enc_);
	}

	if (eolTok != null) {
	    report.append(eolTok);
	}
    }

    private boolean stepCodable(Reporter report, IData c, final String enc_) {
	this.cursor.next();

	if ((!this.cursor.hasMoreData()) || (this.index == this.len)) {
	    this.last = true;
	}

	// Children read the current entry through key and keyCursor; RenameToken reads $key this way.
	// A nested IData value becomes currentCodable for the body and is restored afterwards.
	report.key      = this.cursor.getKey();
	report.keyCursor = this.cursor;

	// Returning false makes the step loop move on to the next key. A skipped last entry still sets
	// last.
	if (this.xpriv && report.key.startsWith("$")) {
	    return false;
	}

	Object  o         = this.cursor.getValue();
	IData   save      = report.currentCodable;
	if (o instanceof IData) {
	    report.currentCodable = (IData) o;
	}
	super.eval(report, enc_);
	report.currentCodable = save;

	return true;
    }

    private void stepTable(Reporter report, Table t, final String enc_) {
	// The last row sets last, which suppresses the separator; for example, row 2 of 3 is the last.
	if (this.index == (len - 1)) {
	    this.last = true;
	}

	report.INDEX = this.index;

	IData  c = t.getRow(this.index);
	evalChildrenInScope(report, c, enc_);

	if (eolTok != null) {
	    report.append(eolTok);
	}
    }
}
