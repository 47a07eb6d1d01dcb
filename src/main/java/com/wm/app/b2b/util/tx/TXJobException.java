/*
 * Carries a transaction-management error either as a localized bundle key or as a plain message,
 * together with an optional underlying Throwable and three flags: transient, heuristic and
 * exceeds-retries. Bundle constructors pass the class, key, source id and optional parameter to
 * LocalizedException, while message constructors pass the text up and also keep it in msg. The
 * flags can be set after construction, and toString folds the Throwable and the transient flag
 * into the text.
 */
package com.wm.app.b2b.util.tx;

import com.wm.util.LocalizedException;

/**
 * Defines a checked exception related to transaction management.
 */
public class TXJobException extends LocalizedException
{
    /**
     * msg is filled only by the message constructors. e is kept here instead of being handed to
     * the superclass, so toString reads it from this field.
     */
    String msg;
    Throwable e;

    boolean isTransient;
    boolean isHeuristic;
    boolean exceedsRetries;
    static final String TransientStr = " [Transient] ";


    public TXJobException (Class bundleClass, String bundleKey, String sourceId)
    {
        super(bundleClass,bundleKey,sourceId);
    }

    /**
     * This parameter-taking form leaves isTransient false and e null.
     */
    public TXJobException (Class bundleClass, String bundleKey, String sourceId, String parameter)
    {
        super(bundleClass,bundleKey,sourceId,parameter);
    }

    public TXJobException (Class bundleClass, String bundleKey, String sourceId, Throwable e)
    {
        this(bundleClass, bundleKey, sourceId, e, false);
    }

    public TXJobException (Class bundleClass, String bundleKey, String sourceId, Throwable e, boolean isTransient)
    {
        super(bundleClass,bundleKey,sourceId);
        this.isTransient = isTransient;
        this.e = e;
    }

    public TXJobException (Class bundleClass, String bundleKey, String sourceId, boolean isTransient)
    {
        super(bundleClass,bundleKey,sourceId);
        this.isTransient = isTransient;
    }

    public TXJobException (String msg)
    {
        this(msg, false);
    }

    public TXJobException (String msg, Throwable e)
    {
        this(msg, e, false);
    }

    public TXJobException (String msg, Throwable e, boolean isTransient)
    {
        super(msg);
        this.msg = msg;
        this.e = e;
        this.isTransient = isTransient;
    }

    public TXJobException (String msg, boolean isTransient)
    {
        super(msg);
        this.msg = msg;
        this.isTransient = isTransient;
    }

    /**
     * Wraps a bare Throwable under an empty message, not marked transient.
     */
    public TXJobException (Throwable e)
    {
        this("", e, false);
    }

    /**
     * @return 	true if the job was marked as having exceeded the
     * 		allowable number of tries.
     */
    public boolean exceedsRetries ()
    {
        return exceedsRetries;
    }

    // A failed job is recognized by its message prefix
    public boolean isFailedJob ()
    {
        // Only the message prefix counts here. setHeuristic does not touch the message, so this
        // test and isHeuristic can disagree.
        return getMessage().startsWith("[Tx] Heuristic");
    }

    public boolean isHeuristic ()
    {
        return isHeuristic;
    }

    public boolean isTransient ()
    {
        return isTransient;
    }

    public void setExceedsRetries ()
    {
        exceedsRetries = true;
    }

    public void setHeuristic ()
    {
        isHeuristic = true;
    }

    public void setTransient (boolean isTransient)
    {
        this.isTransient = isTransient;
    }

    public String toString()
    {
	StringBuffer s;
	// For example, with e an IOException "disk full", the message "write failed" and transient
	// set, the result is "java.io.IOException: disk full (write failed) [Transient] ".
	if (e == null)
	    s = new StringBuffer(getMessage());
	else
	    s = new StringBuffer(e.toString()).append(" (").append(getMessage()).append(")");
	if (isTransient)
	    s.append(TransientStr);
	return s.toString();
    }
}
