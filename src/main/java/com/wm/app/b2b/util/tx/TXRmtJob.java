package com.wm.app.b2b.util.tx;

import com.wm.data.IData;
import com.wm.util.JournalLogger;
import com.wm.util.coder.Codable;

/**
 * A TXRmtJob object represents a transaction that will run
 * on a remote Integration Server. It holds the remote transaction id,
 * the retry state and the interface and service to execute remotely.
 */
public class TXRmtJob extends TXJob {

    public final static int TRXJOB0033 = 33;
    public final static int TRXJOB0034 = 34;
    public final static int TRXJOB0035 = 35;
    public final static int TRXJOB0036 = 36;
    public final static int TRXJOB0037 = 37;
    public final static int TRXJOB0038 = 38;
    private static String selfName = "TXRmtJob";
    /** transaction id of a remote job returned from job registration */
    private String rmtTid;
    /** transaction id of the remote block */
    private String followTid;
    /** number of times to retry a failed job before abandoning */
    private int retryLimit;
    /** number times Tx Mgr has attempted to process a failed job */
    private int retries;
    /** interface name of remote service to execute */
    private String ifc;
    /** service name of remote servuce to execute */
    private String svc;
    /** true if no response is expected */
    private boolean oneWay;
    /** any data needed to execute the remote service */
    private Codable context;
    /**
     * indicates if this TXRmtJob is active within the distribution scheme.
     * This is used by the client of this class to determine if the TXRmtJob is still
     * being processed. It does not necessarily relate to the state of this job; in fact,
     * if this job were in a FAILED state then the active member may still be set to <i>true</i>.
     */
    private transient boolean active;
    private boolean isInvoked = false;
    /**
     * Per-job lock object handed out by getObjectToSync for callers coordinating on this job.
     */
    private Object syncObject = new Object();

    /**
     * For Codable use.
     */
    public TXRmtJob() {
    }

    /**
     * Create a TXRmtJob for a TXJob.
     *
     * @param   tid  the id for this job
     * @param   context  any data needed to execute the remote service
     * @param   ttl  the time-to-live (ttl) for this job
     */
    public TXRmtJob(String tid, Codable context, long ttl) {
        super(tid, ttl);
        this.context = context;
        JournalLogger.logDebugPlus(3, TRXJOB0033, 63, getStatusMsg());
    }

    /**
     * Determine if a job has exceeded the retries.
     * <p>If there is no retry limit, return false.
     */
    public boolean exceedsRetries() {
        // A limit of 0 or less means unlimited. With limit 3, the limit counts as exceeded only
        // once retries reaches 4.
        if (retryLimit <= 0 || retries <= retryLimit) {
            JournalLogger.logDebugPlus(3, TRXJOB0036, 63, getStatusMsg());
            // no retry limit or has not been exceeded
            return false;
        }
        JournalLogger.logDebugPlus(3, TRXJOB0035, 63, getStatusMsg());
        // limit has been exceeded
        return true;
    }

    /**
     * For code use.
     */
    public Codable getContext() {
        return context;
    }

    /**
     * For code use.
     */
    public String getFollowTid() {
        return followTid;
    }

    /**
     * For code use.
     */
    public String getIfc() {
        return ifc;
    }

    public Object getObjectToSync() {
        return syncObject;
    }

    /**
     * For code use.
     */
    public String getRmtTid() {
        return rmtTid;
    }

    /**
     * For code use.
     */
    public String getSvc() {
        return svc;
    }

    /*
     * This method is for accessing class TXRmt's data
     * members.
     * PRECONDITION: key is the name of a TXRmtJob member field.
     * POSTCONDITION: field value is returned.
     * @param key - the mame of the field value to retrieve
     * @return the field value
     */
    public Object getValue(String key) {
        if (key.equals("retryLimit")) {
            // Int fields come back boxed as Integer, matching the casts in setValue.
            return new Integer(retryLimit);
        } else if (key.equals("retries")) {
            return new Integer(retries);
        } else if (key.equals("ifc")) {
            return ifc;
        } else if (key.equals("svc")) {
            return svc;
        } else if (key.equals("context")) {
            return context;
        } else if (key.equals("rmtTid")) {
            return rmtTid;
        } else if (key.equals("followTid")) {
            return followTid;
        } else if (key.equals("oneWay")) {
            // oneWay travels as the String "true" or "false"; setValue parses it back.
            return oneWay ? "true" : "false";
        } else {
            // Unknown keys are delegated to TXJob.
            return super.getValue(key);
        }
    }

    /**
     * Returns an array of Strings that contains the name of all the
     * field members in this class.
     */
    public String[] getValueKeys() {
        String superKeys[] = super.getValueKeys();
        // These names must match the keys handled in getValue and setValue; the superclass keys
        // come first in the result.
        String myKeys[] = {"retryLimit", "retries", "ifc", "svc", "context", "rmtTid", "followTid", "oneWay"};
        String keys[] = new String[superKeys.length + myKeys.length];
        System.arraycopy(superKeys, 0, keys, 0, superKeys.length);
        System.arraycopy(myKeys, 0, keys, superKeys.length, myKeys.length);
        return keys;
    }

    /**
     * Indicates if this TXRmtJob is active within the distribution scheme.
     * This is used by the client of this class to determine if the TXRmtJob is still
     * being processed. It does not necessarily relate to the state of this job; in fact,
     * if this job were in a FAILED state then the active member may still be set to <i>true</i>.
     *
     * @return <i>true</i> if this TXRmtJob is still being processed, else <i>false</i>.
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Determine if a remote transaction has failed while retries
     * and time-to-live still remain.
     */
    public boolean isHeuristicFailure() {
        if (!isFailed()) {
            return false;
        }
        // True only for a failed job whose retries are not exceeded and whose age is within ttl.
        // E.g. created at 0, updated at 5000, ttl 6000 gives true; with ttl 4000 it gives false.
        // exceedsRetries also writes a debug entry.
        return (exceedsRetries() || timeUpdated - timeCreated > ttl) ? false : true;
    }

    /**
     * Indicates if the execution of the <code>TXRmtJob</code> has been started.
     * This is used by the client of this class to determine if the
     * <code>TXRmtJob</code> is in the process of being executed. A
     * <code>TXRmtJob</code> that has been invoked does not necessarily relate
     * to the state of this job, in fact, if this job were in a FAILED state,
     * then the  <i>isInvoked</i> member may still be set to <i>true</i>.
     *
     * @return <i>True</i> if this <code>TXRmtJob</code> has been invoked or is in the process of being invoked, otherwise <i>false</i>.
     */
    public boolean isInvoked() {
        return isInvoked;
    }

    /**
     * Determine is a remote transaction is One Way.
     * @return boolean One way transaction.
     */
    public boolean isOneWay() {
        return oneWay;
    }

    /**
     * For code use.
     */
    public boolean isRetry() {
        return retries > 0 ? true : false;
    }

    /**
     * Indicates whether the <code>TXRmtJob</code> still needs a remote TX ID.
     *
     * @return <i>True</i> if this <code>TXRmtJob</code> has no remote TX ID, otherwise <i>false</i>.
     */
    public boolean needsRmtTid() {
        // An empty id counts as missing, the same as null.
        if (rmtTid == null || rmtTid.length() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Set the job to be retried.
     */
    public void restart() {
        status = 1;
        // Clearing rmtTid makes needsRmtTid() true again. retryLimit is kept, and both timestamps
        // restart so the ttl age counts from now.
        rmtTid = null;
        retries = 0;
        timeCreated = System.currentTimeMillis();
        timeUpdated = timeCreated;
        JournalLogger.logDebugPlus(3, TRXJOB0037, 63, getStatusMsg());
    }

    /**
     * Remote job has failed. Increment retry count and update the time.
     */
    public void retryFailed() {

        // Status is left unchanged. timeUpdated feeds the ttl check in isHeuristicFailure.
        ++retries;
        timeUpdated = System.currentTimeMillis();
        JournalLogger.logDebugPlus(3, TRXJOB0038, 63, getStatusMsg());
    }

    /**
     * Indicates if this TXRmtJob is active within the distribution scheme.
     * This is used by the client of this class to determine if the TXRmtJob is still
     * being processed. It does not necessarily relate to the state of this job; in fact,
     * if this job were in a FAILED state then the active member may still be set to <i>true</i>.
     *
     * @param active - <i>true</i> to indicate this TXRmtJob is still being processed.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * For code use.
     */
    public void setFollowTid(String tid) {
        followTid = tid;
    }

    /**
     * Sets the flag to indicate that the execution of the
     * <code>TXRmtJob</code> has been started.
     *
     * @param isInvoke
     *            - <i>true</i> to indicate that the execution of the
     *            <code>TXRmtJob</code> has started.
     */
    public void setInvoked(boolean isInvoke) {
        this.isInvoked = isInvoke;
    }

    /**
     * Set the remote transaction as one way only
     */
    public void setOneWay(boolean isOneWay) {
        this.oneWay = isOneWay;
    }

    /**
     * Set the retry limit.
     * @param limit number of time we should attempt to process a transaction before declaring it failed.
     */
    public void setRetryLimit(int limit) {
        retryLimit = limit;
        JournalLogger.log(TRXJOB0034, 63, new StringBuffer(String.valueOf(selfName)).append(" ").append(getStatusMsg()).toString());
    }

    /**
     * For code use.
     */
    public void setRmtTid(String tid) {
        rmtTid = tid;
    }

    /*
     * This method is for setting the data fields.
     * PRECONDITION: A non-null String object is entered.
     * POSTCONDIION: A field value is set.
     * @param key - the name of the field (should not be null!)
     * @param The new value for the field.
     */
    public void setValue(String key, Object value) {
        if (key.equals("retryLimit")) {
            // The value must be an Integer; a null value or another type throws.
            retryLimit = ((Integer) value).intValue();
        } else if (key.equals("retries")) {
            retries = ((Integer) value).intValue();
        } else if (key.equals("ifc")) {
            ifc = (String) value;
        } else if (key.equals("svc")) {
            svc = (String) value;
        } else if (key.equals("context")) {
            context = (Codable) value;
        } else if (key.equals("rmtTid")) {
            rmtTid = (String) value;
        } else if (key.equals("followTid")) {
            followTid = (String) value;
        } else if (key.equals("oneWay")) {
            String tmp = (String) value;
            // Null means false; the match is case-insensitive.
            oneWay = (tmp == null) ? false : tmp.equalsIgnoreCase("true");
        } else {
            super.setValue(key, value);
        }
    }

    /**
     * Start a service within this remote job.
     * @param ifc interface name of the service
     * @param svc service name
     * @param data input pipeline
     */
    public void start(String ifc, String svc, IData data) {
        this.ifc = ifc;
        this.svc = svc;
        this.data = data;
        start();
    }

    /**
     * Give a brief description of this remote job.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer("{ TXRmtJob ").append(getStatusMsg());
        buf.append(" rmtTid=").append(rmtTid);
        buf.append(" followTid=").append(followTid);
        // The limit is shown only when one is in force.
        if (retryLimit > 0) {
            buf.append(" retryLimit=").append(retryLimit);
        }
        buf.append(" ").append(ifc).append("/").append(svc).append(" }");
        return buf.toString();
    }
}
