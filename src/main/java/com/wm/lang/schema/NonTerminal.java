package com.wm.lang.schema;

import com.wm.util.QName;

/**
 * A <code>NonTerminal</code> object is of class <code>Terminal</code> that can have both terminal and
 * other non-terminal objects as its immediate children.
 */
public class NonTerminal extends Terminal {
    /**
     * the parent of this <code>Terminal</code>
     */
    Model _owner;

    /**
     * the number of time(s) the <code>NonTerminal</code> is referenced to
     */
    int _count = 0;

    /**
     * Construct an instance of <code>NonTerminal</code>
     *
     * @param id id the qualified name of the <code>NonTerminal</code>
     * @param owner - model object which created this <code>NonTerminal</code>
     */
    public NonTerminal(QName id, Model owner) {
        super(id, false);
        _owner = owner;
    }

    /**
     * Get the number of time(s) the <code>NonTerminal</code> is being referenced
     *
     * @return count - a <code>int</code> value
     */
    public int getCount() {
	// Starts at 0 and only increment changes it; nothing in this class decreases or resets the
	// count.
	return _count;
    }

    /**
     * Increment the count of the <code>NonTerminal</code> by 1.
     */
    public void increment()
    {
        // Unbounded; every reference adds one with no duplicate check.
        _count++;
    }

    /**
     * Push a transition into state machine for this terminal.
     *
     * @param prefix -
     *        the namespace prefix
     * @param workspace -
     *        the workspace for validation
     */
    public void pushProduction(QName prefix, NodeWorkspace workspace) {
    }

}
