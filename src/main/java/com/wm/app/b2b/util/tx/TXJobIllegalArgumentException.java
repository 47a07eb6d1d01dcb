/*
 * Carries an illegal-argument error for transaction management either as a localized bundle key or
 * as a plain message, with an optional underlying Throwable and transient, heuristic and
 * exceeds-retries flags. Bundle constructors pass their key data to
 * LocalizedIllegalArgumentException, while message constructors pass the text up and also keep it
 * in msg. Unlike TXJobException, it has no constructor taking only a Throwable. Flags can be set
 * after construction, and toString folds the Throwable and the transient flag into the text.
 */
package com.wm.app.b2b.util.tx;

import com.wm.util.LocalizedIllegalArgumentException;

/**
 * Defines an illegal argument exception related to transaction management.
 */
public class TXJobIllegalArgumentException extends LocalizedIllegalArgumentException
{
    /**
     * msg is set only by the message constructors. e is kept here rather than passed to super, and
     * toString reads it from this field.
     */
    String msg;
    Throwable e;

    boolean isTransient;
    boolean isHeuristic;
    boolean exceedsRetries;
    static final String TransientStr = " [Transient] ";


    public TXJobIllegalArgumentException (Class bundleClass, String bundleKey, String sourceId)
    {
        super(bundleClass,bundleKey,sourceId);
    }

    /**
     * This form leaves isTransient false and e null.
     */
    public TXJobIllegalArgumentException (Class bundleClass, String bundleKey, String sourceId, String parameter)
    {
        super(bundleClass,bundleKey,sourceId,parameter);
    }

    public TXJobIllegalArgumentException (Class bundleClass, String bundleKey, String sourceId, Throwable e)
    {
        this(bundleClass, bundleKey, sourceId, e, false);
    }

    public TXJobIllegalArgumentException (Class bundleClass, String bundleKey, String sourceId, Throwable e, boolean isTransient)
    {
        super(bundleClass,bundleKey,sourceId);
        this.isTransient = isTransient;
        this.e = e;
    }

    public TXJobIllegalArgumentException (Class bundleClass, String bundleKey, String sourceId, boolean isTransient)
    {
        super(bundleClass,bundleKey,sourceId);
        this.isTransient = isTransient;
    }

    public TXJobIllegalArgumentException (String msg)
    {
        this(msg, false);
    }

    public TXJobIllegalArgumentException (String msg, Throwable e)
    {
        this(msg, e, false);
    }

    /**
     * The one-argument and two-argument message constructors reach this one or the next, and each
     * passes the text to super while keeping a copy in msg.
     */
    public TXJobIllegalArgumentException (String msg, Throwable e, boolean isTransient)
    {
        super(msg);
        this.msg = msg;
        this.e = e;
        this.isTransient = isTransient;
    }

    public TXJobIllegalArgumentException (String msg, boolean isTransient)
    {
        super(msg);
        this.msg = msg;
        this.isTransient = isTransient;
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
        // Only the message prefix counts. setHeuristic leaves the message unchanged, so this
        // result can differ from isHeuristic.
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
	// For example, with e an IOException "disk full", the message "bad tid" and transient set, the
	// result is "java.io.IOException: disk full (bad tid) [Transient] ".
	if (e == null)
	    s = new StringBuffer(getMessage());
	else
	    s = new StringBuffer(e.toString()).append(" (").append(getMessage()).append(")");
	if (isTransient)
	    s.append(TransientStr);
	return s.toString();
    }
}
