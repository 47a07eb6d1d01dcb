package com.wm.app.b2b.util.tx;

import com.wm.data.IData;
import com.wm.data.IDataPortable;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.coder.Codable;

/**
 * Transaction Job
 */
public class TXJob implements Codable, IDataPortable
{
    /**
     * Message ids passed to JournalLogger: 1 by the constructor, 2 by start, 3 by reset, 4 by
     * done, 5 by fail.
     */
    public static final int TRXJOB0001 = 1; //  Messages
    public static final int TRXJOB0002 = 2;
    public static final int TRXJOB0003 = 3;
    public static final int TRXJOB0004 = 4;
    public static final int TRXJOB0005 = 5;

    private static String self = "TXJob";
    /**
     * Status values are also indexes into statusMsg, so they must stay 0 to 3 in this order.
     */
    public static final int NEW     = 0;
    public static final int PENDING = 1;
    public static final int DONE    = 2;
    public static final int FAILED  = 3;
    protected static final String statusMsg[] = {"NEW", "PENDING", "DONE", "FAILED"};
    
    public static final int UNKNOWN = -1;
    public static final String UNKNOWN_STR = "UNKNOWN";

    protected String tid;
    protected long ttl;
    protected long timeCreated;
    protected int status;
    protected long timeUpdated;
    protected IData data;	// Return data
    protected String owner;	// If not null then this is the "owner" of this transaction
    protected boolean fileMode;	// If true, the data is included in the job's values

    protected String gInvokedServer;
    protected String gInvokedPort;

    /**
     * Default constructor
     */
    public TXJob ()
    {
    }
    /**
     * Constructor
     * @param tid	Transaction ID
     * @param ttl	Time to live in msec
     */
    public TXJob (String tid, long ttl)
    {
	// The ttl is counted from timeCreated (see isExpired), and timeUpdated starts equal to it.
	this.tid = tid;
	this.ttl = ttl;
	this.status = NEW;
	this.timeCreated = System.currentTimeMillis();
	this.timeUpdated = timeCreated;
	// Logged after the fields are set, so the message shows the new tid and NEW.
	JournalLogger.logDebugPlus(3, TRXJOB0001, 63, getStatusMsg());
    }
    /**
     * Signal that a job has been completed.  Also attaches any generated data.
     * 
     * @param data	IData containing job result
     */
    public void done (IData data)
    {
	// Clearing owner makes isMine false for every caller once the job has finished.
	this.data = data;
	status = DONE;
	owner = null;
	timeUpdated = System.currentTimeMillis();
	JournalLogger.logDebugPlus(3, TRXJOB0004, 63, getStatusMsg());
    }
    /**
     * Mark this job FAILED.
     */
    public void fail ()
    {
	status = FAILED;
	owner = null;
	timeUpdated = System.currentTimeMillis();
	JournalLogger.logDebugPlus(3, TRXJOB0005, 63, getStatusMsg());
    }
    /**
     * Get the IData for this JOB.
     * @return	IData for this TXJob.
     */
    public IData getAsData ()
    {
	// A fresh snapshot of every key. "data" is null in it unless the job is in file mode.
	return getValues().getIData();
    }
    /**
     * Get the job data
     * @return	Job data
     */
    public IData getData ()
    {
	return data;
    }
    /**
     * Get the port associated with the server that invoked this job.
     * @return	Port of the server that invoked this job.
     */
    public String getInvokedPort ()
    {
	return gInvokedPort;
    }
    /**
     * Get the server that invoked this job.
     * @return	Name of the server that invoked this job.
     */
    public String getInvokedServer ()
    {
	return gInvokedServer;
    }
    /**
     * Get the status string.
     * @return	Status message.
     * @see #statusMsg
     */
    public String getStatus ()
    {
	// Any status outside 0 to 3 would throw ArrayIndexOutOfBoundsException here. setValue only
	// ever stores an index of statusMsg.
	return statusMsg[status];
    }
    /**
     * Get the status string adorned with TID info.
     * @return	Status message with TID info
     * @see #statusMsg
     */
    public String getStatusMsg ()
    {
	StringBuffer b = new StringBuffer(" tid=").append(tid);
	b.append(" (").append(statusMsg[status]).append(")");
	return b.toString();
    }
    /**
     * Get the status value.
     * @return	Status value.
     * @see #statusMsg
     */
    public int getStatusVal ()
    {
	return status;
    }
    /**
     * Get the transaction ID
     * @return	Transaction ID
     */
    public String getTid ()
    {
	return tid;
    }
    /**
     * Get the creation date/time
     * @return	Creation date/time
     */
    public long getTimeCreated ()
    {
	return timeCreated;
    }
    /**
     * Get the update date/time
     * @return	Update date/time
     */
    public long getTimeUpdated ()
    {
	return timeUpdated;
    }
    /**
     * Get the time-to-live
     * @return ttl
     */
    public long getTtl ()
    {
	return ttl;
    }
    /**
     * Get the value corresponding to the key spec'd.
     * 
     * Keys are:<br>
     * tid: Transaction ID
     * ttl: Time to live
     * status: Status string
     * timeCreated: Creation date/time
     * timeUpdated: Update date/time
     * data: IData of job data (only in file mode)
     * owner: Current owner of this transaction
     * server: Name of server that invoked this request
     * port: Port associated with that server
     * 
     * @param key	Key name
     * @return	Value matching key
     */
    public Object getValue (String key)
    {
	// A null key throws NullPointerException. "data" outside file mode falls through and returns
	// null, the same as an unknown key.
	if (key.equals("tid"))
	{
	    return tid;
	}
	else if (key.equals("ttl"))
	{
	    // Boxed as Long because setValue casts these keys back to Long.
	    return new Long(ttl);
	}
	else if (key.equals("status"))
	{
	    return getStatus();
	}
	else if (key.equals("timeCreated"))
	{
	    return new Long(timeCreated);
	}
	else if (key.equals("timeUpdated"))
	{
	    return new Long(timeUpdated);
	}
	else if (key.equals("data") && fileMode)
	{
	    return data;
	}
	else if (key.equals("owner"))
	{
	    return owner;
	}
	else if (key.equals("server"))
	{
	    return gInvokedServer;
	}
	else if (key.equals("port"))
	{
	    return gInvokedPort;
	}
	return null;
    }
    /**
     * Get the value keys in this IData object.
     * @return	Value keys.
     */
    public String[] getValueKeys ()
    {
	// A new array on each call. Its order fixes the order in which getValues reads and setValues
	// writes.
	String[] s = {"tid", "ttl", "status", "timeCreated", "timeUpdated", "data", "owner", "server", "port"};
	return s;
    }
    /**
     * Convert the object data to a Values object
     * @return	Values object
     * @see #getValueKeys()
     */
    protected Values getValues ()
    {
	Values val = new Values();
	String keys[] = getValueKeys();
	
	for (int i = 0; i < keys.length; i++)
	{
	    val.put(keys[i], getValue(keys[i]));
	}
	return val;
    }
    /**
     * Is this TXJob in a lifecycle terminated state?
     * @return	True if in a terminating state (e.g., DONE or FAILED).
     * @see #statusMsg
     */
    public boolean isComplete ()
    {
	// NEW and PENDING both count as not complete.
	if (status == FAILED || status == DONE)
	    return true;
	else
	    return false;
    }
    /**
     * Is this TXJob in DONE state?
     * @return	True if the job is DONE
     * @see #statusMsg
     */
    public boolean isDone ()
    {
	return isStatus(DONE);
    }
    /**
     * Is this TXJob expired?
     * @return True if expires due to time-to-live.
     */
    public boolean isExpired ()
    {
	// Expired once strictly more than ttl ms have passed since timeCreated. For example, created
	// at 1000 with ttl 500, it is expired at 1501 but not at 1500. done and fail do not move
	// timeCreated; reset does.
	if (System.currentTimeMillis() - timeCreated > ttl)
	    return true;
	else
	    return false;
    }
    /**
     * Is this TXJob in FAILED mode?
     * @return	True if the job is FAILED
     * @see #statusMsg
     */
    public boolean isFailed ()
    {
	return isStatus(FAILED);
    }
    /**
     * Is this TXJob "owned" by the owner spec'd?
     * @param owner	Specified owner
     * @return	True if the owner matches.
     * @see #owner
     */
    public boolean isMine (String owner)
    {
	// A null owner matches nobody, not even a null argument.
	if (this.owner == null)
	    return false;
	
	return this.owner.equals(owner);
    }
    /**
     * Is this TXJob in NEW state?
     * @return	True if the job is NEW.
     * @see #statusMsg
     */
    public boolean isNew ()
    {
	return isStatus(NEW);
    }
    /**
     * Is this TXJob in PENDING state?
     * @return	True if the job is PENDING.
     * @see #statusMsg
     */
    public boolean isPending ()
    {
	return isStatus(PENDING);
    }
    /**
     * Does the status of this job match the one spec'd?
     * @param match	Status value to match
     * @return	True if the status of the job matches that spec'd.
     */
    private boolean isStatus (int match)
    {
	if (status == match)
	    return true;
	else
	    return false;
    }
    /**
     * Reset the values of this job to "new" (e.g., convert FAILED to NEW).
     * Note: does not clear the associated data
     * @see #resetData()
     */
    public void reset ()
    {
	// Restarts the ttl clock, but keeps data and fileMode.
	status = NEW;
	owner = null;
	timeCreated = System.currentTimeMillis();
	timeUpdated = timeCreated;
	JournalLogger.logDebugPlus(3, TRXJOB0003, 63, getStatusMsg());
    }
    /**
     * Reset the data associated with this job.  Usually used to "null-out" associated data.
     */
    public void resetData ()
    {
	data = null;
    }
    /**
     * Mark this object as "file abled".
     */
    public void setFileMode ()
    {
	fileMode = true;
    }
    /**
     * Set the values of this object from the IData.
     * @param data	Data to be used as parameters.
     * 
     * @see #setValues(Values)
     */
    public void setFromData (IData data)
    {
	// Every key is set, and absent ones arrive as null. A null ttl, timeCreated, timeUpdated or
	// status throws NullPointerException, so the IData must hold all four.
	setValues(Values.use(data));
    }
    /**
     * Set the port of the server that invoked this TXJob.
     * @param port	Port associated with invoking server.
     */
    public void setInvokedPort (String port)
    {
	gInvokedPort = port;
    }
    /**
     * Set the server name that invoked the TXJob.
     * @param server	Name of server that invoked this TXJob.
     */
    public void setInvokedServer (String server)
    {
	gInvokedServer = server;
    }
    /**
     * Set a value of this TXJob.
     * 
     * Valid keys and associated types are:
     * 
     * tid:	(String) Transaction ID
     * ttl:	(Long) Time to live
     * status:	(String) Status string (see above)
     * timeCreated:	(Long) Creation date/time (usually in milliseconds since epoch)
     * timeUpdated:	(Long) Update date/time (usually in milliseconds since epoch)
     * data:	(IData) IData object to be associated with this TXJob
     * owner:	(String) Current owner of this TXJob
     * server:	(String) Name of server that invoked this TXJob
     * port:	(String) Port associated with the server that invoked this server
     * 
     * @param key	Valid key (case-sensitive)
     * @param value	Associated value
     */
    public void setValue (String key, Object value)
    {
	if (key.equals("tid"))
	{
	    tid = (String) value;
	}
	else if (key.equals("ttl"))
	{
	    ttl = ((Long) value).longValue();
	}
	else if (key.equals("status"))
	{
	    String stat = (String) value;
	    // An unrecognised status string falls back to NEW. Matching is case-sensitive against
	    // statusMsg.
	    status = NEW;
	    for (int i = 0; i < statusMsg.length; i++)
		if (value.equals(statusMsg[i]))
		    status = i;
	    return;
	}
	else if (key.equals("timeCreated"))
	{
	    timeCreated = ((Long) value).longValue();
	}
	else if (key.equals("timeUpdated"))
	{
	    timeUpdated = ((Long) value).longValue();
	}
	else if (key.equals("data"))
	{
	    data = (IData) value;
	    // Only a non-null value turns file mode on. A null never turns it off.
	    if (data != null)
		fileMode = true;
	}
	else if (key.equals("owner"))
	{
	    owner = (String) value;
	}
	else if (key.equals("server"))
	{
	    gInvokedServer = (String) value;
	}
	else if (key.equals("port"))
	{
	    gInvokedPort = (String) value;
	}
    }
    /**
     * Set the values of the job
     * @param values	Values object of parameters
     * @see #setValue(String, Object)
     */
    protected void setValues (Values values)
    {
	String keys[] = getValueKeys();

	for (int i = 0; i < keys.length; i++)
	{
	    setValue(keys[i], values.get(keys[i]));
	}
    }
    /**
     * Start this job.
     * @see #start(String)
     */
    public void start ()
    {
	// With no owner, isMine is false for every caller while the job is PENDING.
	start(null);
    }
    /**
     * Start a job spec'ing an "owner".  Sets the status to PENDING.
     * 
     * @param owner	Owner that will process this job.
     */
    public void start (String owner)
    {
	// The current status is not checked, so any job, DONE or FAILED included, becomes PENDING.
	status = PENDING;
	this.owner = owner;
	timeUpdated = System.currentTimeMillis();
	JournalLogger.logDebugPlus(3, TRXJOB0002, 63, getStatusMsg());
    }
    /**
     * Get the String representation of the TXJob
     * @return TXJob String
     */
    public String toString ()
    {
	StringBuffer s = new StringBuffer("{ TXJob ").append(getStatusMsg());
	s.append(" }");
	return s.toString();
    }
}
