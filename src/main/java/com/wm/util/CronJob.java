package com.wm.util;

import com.wm.data.IData;
import com.wm.data.IDataPortable;
import com.wm.util.coder.Codable;
import com.wm.util.coder.ValuesCodable;
import com.wm.util.synch.PostBarrier;

/**
 * This class represents a scheduled task. To run a repeating task, the user
 * should subclass CronJob in order to obtain persistent information, a method
 * to add the job to a task list, etc. <p>
 * <pre>		
case "scheduledTimes": {
	// create a CronJob...
	final Values params[] = v.getValuesArray("params");
	CronJob cj = new CronJob("Custom Job Name", new Runnable() {
		public void run() {
			// run some IData pipeline with Vals
			core.invokeDynamic(context, "a.path.name.to", params[0], this);
		}}, time1, interval1, ...);

	// Now schedule the task.
	mon.scheduleTask(cj);
	break;
}
 * </pre>
 */
public class CronJob implements IDataPortable, Codable, ValuesCodable, Runnable {

	/**
	 * getRepeatType derives the type. Interval below 1 gives ONE_TIME_ONLY, doNotOverlap gives
	 * REPEAT_FROM_END, and anything else gives REPEAT_FROM_START. REPEAT_COMPLEX comes only from
	 * CronJobExt.
	 */
	public final static int ONE_TIME_ONLY	= -1;
	public final static int REPEAT_FROM_START	= 0;
	public final static int REPEAT_FROM_END 	= 1;
	public final static int REPEAT_COMPLEX		= 2;

	public final static int STATE_RUNNABLE		= 0;	// exec: i can be run | sched: i can be scheduled
	public final static int STATE_PENDING			= 1;	// exec: same as RUNNABLE | sched: im in the schedule queue | otherwise RUNNABLE
	public final static int STATE_SUSPENDED		= 2;	// exec: i wont run   | sched normal
	public final static int STATE_CANCELLED   = 3;  //  exec: i am dead | sched: i will be rescheduled once; dead otherwise

   // hostname of the machine on which this cron job is created
	static String gMyHost;
	/**
	 * Set from stored values or from gMyHost, and reset to gMyHost on every reschedule.
	 */
	String gHost;

	static {
		try {
			gMyHost = Config.getLocalHost().getHostName();
		} catch (Exception e) {
			gMyHost = "127.0.0.1";
		}
	}

	// the cron scheduler (if one was specified in the constructor)
	Cron cron;

	// the task to be rescheduled
	Runnable target;
	boolean doNotOverlap;

	// the scheduling name
	String name;

	// the next msec time to fire off the task
	long nextRun;

	// scheduling delta (in msecs)
	long interval;

	// execute lock
	PostBarrier    barrier;

	// execution state (see above codes)
	int schedState;
	int execState;

	// custom name/value pairs
	Values customData;

	// an object ID (for persistence)
	String id;

	// Create a CronJob with values retrieved from the persistent store.
	//
	protected CronJob(Values val) {
		gHost = gMyHost;
		setValues(val);

		if (doNotOverlap) {
			// The barrier is created only after setValues has restored doNotOverlap. Creating it
			// earlier would miss stored non-overlapping jobs.
			barrier = new PostBarrier(1, 1);
		}
	}

	// Create a CronJob that does not reschedule itself at interrupt(... ) time,
	// and also does not go into any persistent store.
	// TODO: !!! merge these duplicate ctors/fields
	public CronJob(String name, Runnable target, long when) {
		this(name, target, when, 0L, null, false);
	}

	public CronJob(String name, Runnable target, long when, long interval) {
		this(name, target, when, interval, null, false);
	}

	/**
	 * @param name			The name of this CronJob.
	 * @param target 		The Runnable target to execute.
	 * @param when 			The time in msecs when the first execution should occur. 
	 * @param interval 		The repeat interval, in msecs.
	 * @param cron 			The Cron scheduler object to reschedule on.
	 * @param doNotOverlap 	True if overlapping executions of this task should not occur. 
	 */
	public CronJob(String name, Runnable target, long when, long interval, Cron cron, boolean doNotOverlap) {
		this.name = name;
		this.target = target;
		// A when of 0 means "run now".
		this.nextRun = (when == 0) ? System.currentTimeMillis() : when;
		this.interval = interval;
		this.cron = cron;
		this.execState = STATE_RUNNABLE;
		this.schedState = STATE_RUNNABLE;
		this.doNotOverlap = doNotOverlap;
		this.id = null;

		if (doNotOverlap) {
			// Only non-overlapping jobs get a barrier. run() waits on it, and the REPEAT_FROM_END
			// reschedule posts it.
			barrier = new PostBarrier(1, 1);
		}
	}

	/**
	 * You can override this to do more customized timings for this job. For example,
	 * setting nextRun to be something like "2 minutes from now" or something.
	 */
	// XXX: readjust base time to calculate repeating jobs?

	// if it were REPEAT_FROM_START it should be instant% interval == 0
	// if it were REPEAT_FROM_END it should be instant - interval/2 % interval;

	public void calcNextTime() {
		calcNextTime(false);
	}

	public void calcNextTime(boolean fromNow) {
		// fromNow counts the interval from the time of the call, which run() uses after the target
		// finishes. Otherwise it counts from the previous slot: nextRun=10000 with interval=5000
		// gives 15000, however late the run was.
		if (fromNow)
			nextRun = System.currentTimeMillis() + interval;
		else
			nextRun += interval;
	}

	/**
	 * Marks this as cancelled. If it is scheduled on a Cron thread, then
	 * it will eventually go away without executing once if it was
	 * already scheduled. If it is executing already in a run method,
	 * then it will not be rescheduled.
	 */
	public void cancel() {
		// Only the flag changes here. Removing the job from a list is Cron.cancelTask's job.
		execState = STATE_CANCELLED;
	}

	/**
	 * Schedulable CronJob instance (factory). Return null if the values failed to
	 * represent reasonable defaults. 
   */
	public static CronJob create(Cron cron, Values val) {
		CronJob cj = null;
		if (val != null) {
			cj = new CronJob(val);
			cj.cron = cron;
		}
		return cj;
	}
	
	/**
	 * Schedulable CronJob instance (factory). Return null if the values failed to
	 * represent reasonable defaults. 
   */
	public static CronJob create(Values val) {
		if (val != null) {
			return new CronJob(val);
		}
		return null;
	}
	
  /**
   * Equality tests: if objects have IDs, them ID comparison takes precedence; if no
   * IDs, then name and interval are compared.
   */
  public boolean equals(Object obj) {
  	// Anything other than a CronJob is unequal. Only the
  	// argument's id and name decide which comparison is used.
  	if (!(obj instanceof CronJob)) {
  		return false;
  	}
  	CronJob cj = (CronJob) obj;
		if (cj.getId() != null) {
			if (cj.getId().equalsIgnoreCase(this.getId())) {	
				return true;
			} else {
				return false;
			}
    } else if (cj.getName() != null) {
			// Names are compared ignoring case, intervals exactly.
			if (cj.getName().equalsIgnoreCase(this.getName()) && cj.getInterval() == this.getInterval()) {
				return true;
			} else {
				return false;
		  }
    } else {
    	return false;
    }
  }

  /**
   * Jobs may be equal by id alone or by name and interval, so they all share one hash code.
   */
  public int hashCode() {
  	return 0;
  }

  /**
   * Get a serializable IData. Called by scheduler.
   */
  public IData getAsData() {
  	System.err.println("getAsData()");
  	return getValues().getIData();
  }
  
	public Values getCustomData() {
		return customData;
	}
 
	/** @return the host name where this job is usually scheduled to run */
	public String getHost() {
		return gHost;
  }
  
  /** @return a persistent ID for this job */
  public String getId() {
  	return id;
  }
    
	/** @return the interval between this job's executions (in ms) */
	public long getInterval() {
		return interval;
  }

	/** @return the name of this cron job */
	public String getName() {
		return name;
	}

	/** @return the next (originally scheduled) time to run this cron job */	
	public long getNextRun() {
		return nextRun;
	}

	/** @return REPEAT_FROM_START, REPEAT_FROM_END, REPEAT_COMPLEX, or -1 if non-repeating */
	public int getRepeatType() {
		if (interval < 1) {
			return ONE_TIME_ONLY;
		}
		return (doNotOverlap) ? REPEAT_FROM_END : REPEAT_FROM_START;
	}

	/** @return an int value (one of the STATE_* ops) representing how this was scheduled */
	public int getSchedState() {
		return schedState;
	}

	/** @return the Runnable object that implements this work */
	public Runnable getTarget() {
		// Non-overlapping jobs dispatch the CronJob itself, so that run() can wait on the barrier
		// and requeue afterwards. Others dispatch the bare target.
		return (doNotOverlap) ? (Runnable) this : this.target;
	}

	public Object getValue(String key) {
		if (key.equalsIgnoreCase("type")) {
			return "normal";
		} else if (key.equalsIgnoreCase("name")) {
			return name;
		} else if (key.equalsIgnoreCase("nextRun")) {
			long next = getNextRun();
			return Long.toString(next);
		} else if (key.equalsIgnoreCase("msDelta")) {
			long now = System.currentTimeMillis();
			long next = getNextRun();
			return Long.toString(next - now);
		} else if (key.equalsIgnoreCase("interval")) {
			return Long.toString(getInterval());
		} else if (key.equalsIgnoreCase("oid")) {
			return id;
		} else if (key.equalsIgnoreCase("custom")) {
			return getCustomData();
		} else if (key.equalsIgnoreCase("execState")) {
			return stringState(execState);
		} else if (key.equalsIgnoreCase("schedState")) {
			return stringState(schedState);
		} else if (key.equalsIgnoreCase("doNotOverlap")) {
			return new Boolean(doNotOverlap).toString();
		} else if (key.equalsIgnoreCase("target")) {
			return target;
		} else if (key.equalsIgnoreCase("host")) {
			return gHost;
		} else {
			return null;
		}
	}

	public String[] getValueKeys() {
		// These are the same keys, in the same order, as getValues().
		String keys [] = {"type",  "name",  "nextRun",  "msDelta",  "interval",  "oid",  "custom",  "execState",  "schedState",  "doNotOverlap",  "target",  "host"};
		return keys;
	} 

	public Values getValues() {
		long now = System.currentTimeMillis();
		long next = getNextRun();

		Object o[][] = {
	   	{"type", "normal"},
	   	{"name", name},
	   	{"nextRun", Long.toString(next)},
	   	{"msDelta", Long.toString(next - now)},
	   	{"interval", Long.toString(getInterval())},
	   	{"oid", id},
	   	{"custom", getCustomData()},
	 		{"execState", stringState(this.execState)},
	 		{"schedState", stringState(this.schedState)},
	 		{"doNotOverlap", new Boolean(doNotOverlap).toString()},
	 		{"target", target},
	   	{"host", gHost}
	  };
	  return new Values(o);
	} 
  
  private static int intState(String state) {
		if (state != null) {
			if (state.equalsIgnoreCase("pending")) {
				return CronJob.STATE_PENDING;
			} else if (state.equalsIgnoreCase("suspended")) {
				return CronJob.STATE_SUSPENDED;
			} else if (state.equalsIgnoreCase("cancelled")) {
				return CronJob.STATE_CANCELLED;
			}
		}
		// Null and unknown strings map to RUNNABLE. This includes the "running" written by
		// stringState, so the states round-trip.
		return CronJob.STATE_RUNNABLE;
	}

	public boolean isCancelled() {
		return execState == CronJob.STATE_CANCELLED;
	}

	/** @return true if the running state allows this job to be run at the current time */
	public boolean isRunnable() {
		// The PENDING schedState set in reschedule blocks dispatch until run() resets it.
		return schedState == STATE_RUNNABLE && execState == STATE_RUNNABLE;
	}
	
	/** @return true if this job is currently suspended */
	public boolean isSuspended() {
		return execState == STATE_SUSPENDED;
	}

	/** @return true if this job repeats */
	public boolean repeats() {
		return getRepeatType() != -1;
	}

	public void reschedule(Cron cron) {
		if (isCancelled()) {
			return;
		}

		gHost = gMyHost;

		// CronJobExt returns REPEAT_COMPLEX, which matches no case, so complex jobs are never
		// requeued here.
		switch (getRepeatType()) {
			case ONE_TIME_ONLY:
				// no rescheduling
				return;

			case REPEAT_FROM_END:
				// Obtain a lock on this before modifying these fields
				// and removing the job from the cron queue.
				synchronized (this) {
					// A suspended job keeps its interval schedule without running.
					if (isSuspended()) {
						calcNextTime();
						cron.scheduleTask(this);
					} else {
						// The job is parked at the tail with Long.MAX_VALUE and is not runnable
						// while PENDING. run() later sets the real time and requeues it.
						schedState = STATE_PENDING;
						nextRun = Long.MAX_VALUE;
						cron.scheduleTask(this);
						if (barrier != null) {
							barrier.barrierPost();
						}
					}
				}
				break;

			case REPEAT_FROM_START:
				calcNextTime();
				// reschedule handler
				cron.scheduleTask(this);
				break;
		}
	}

	/**
	 * Run the task.
	 */
	public void run() {
		if (isCancelled()) {
			return;
		}

		if (isSuspended()) {
			return;
		}

		if (barrier != null) {
			barrier.barrierWait();
		}

		try {
			if (target != null)
				target.run();
		} finally {
			// With no Cron the job never requeues itself.
			if (cron != null) {

			// This takes the same lock as the REPEAT_FROM_END branch of reschedule, so parking the
			// job and setting its next time never interleave. Example: finishing at 20000 with
			// interval 5000 gives nextRun 25000.
			synchronized (this) {
				calcNextTime(true);
				schedState = STATE_RUNNABLE;
				// This requeues only if the job is still in Cron's list.
				cron.interruptAndReschedule(this);
			}
			}
		}
	}

  /**
   * Set the custom name/value pairs.
   */
	public void setCustomData(Values data) {
		customData = data;
  }

  /*
   * Called by scheduler.
   */
  public void setFromData(IData data) {
  	System.err.println("setFromData()");
  	setValues(Values.use(data));
	}
  
	public void setId(String id) {
		this.id = id;
	}
	
	/** Reset the interval; only efficient if set before the task is scheduled */
	public void setInterval(long interval) {
		this.interval = interval;
	}

	/** Reset the name; only useful if the job is not yet scheduled. */
	public void setName(String name) {
		this.name = name;
	}

	/** Reset the next runtime (in msecs); only efficient if set before the task is scheduled */	
	public void setNextRun(long next) {
		nextRun = next;
	}
	
	public void setSchedState(int intState) {
		schedState = intState;
	}

	/** Make this job refer to the same initial Runnable as the passed-in job. */
	public void setTarget(CronJob cj) {
		this.target = cj.target;
  }
  
	/** Set the Runnable object that implements this work; only efficient if set before the task is scheduled */
	public void setTarget(Runnable target) {
		this.target = target;
	}

	public void setValue(String key, Object value) {
		if (key.equalsIgnoreCase("type")) {

		} else if (key.equalsIgnoreCase("name")) {
			name = (String) value;
		} else if (key.equalsIgnoreCase("nextRun")) {
			// The value may be a Long or its string form.
			nextRun = Long.parseLong(value.toString());
		} else if (key.equalsIgnoreCase("msDelta")) {
			// do nothing
		} else if (key.equalsIgnoreCase("interval")) {
			interval = Long.parseLong(value.toString());
		} else if (key.equalsIgnoreCase("oid")) {
			String oid = (String) value;
			// An oid is kept only if it starts with 'J'. An empty oid throws.
			if (oid.charAt(0) == 'J') {
				id = oid;
			}
		} else if (key.equalsIgnoreCase("custom")) {
			setCustomData((Values) value);
		} else if (key.equalsIgnoreCase("execState")) {
			execState = intState((String) value);
		} else if (key.equalsIgnoreCase("cancelled")) {
			// The key's presence alone resets both states to RUNNABLE; its value is ignored.
			schedState = execState = CronJob.STATE_RUNNABLE;
		} else if (key.equalsIgnoreCase("schedState")) {
			schedState = intState((String) value);
		} else if (key.equalsIgnoreCase("doNotOverlap")) {
			doNotOverlap = Boolean.valueOf(value.toString()).booleanValue();
		} else if (key.equalsIgnoreCase("target")) {
			setTarget((Runnable) value);
		} else if (key.equalsIgnoreCase("host")) {
			gHost = (String) value;
		}
	}

	public void setValues(Values v) {
    gHost = v.getString("host");
    name = v.getString("name");
    nextRun = v.getLong("nextRun");
    interval = v.getLong("interval");
    
    setTarget((Runnable) v.get("target"));
    // When "cancelled" is present, the stored states and the oid are all skipped.
    if (v.containsKey("cancelled")) {
    	schedState = execState = CronJob.STATE_RUNNABLE;
    } else {
			if (v.containsKey("schedState")) {
				schedState = CronJob.intState(v.getString("schedState"));
			}
			if (v.containsKey("execState")) {
				execState = CronJob.intState(v.getString("execState"));
			}
			if (v.containsKey("oid")) {
				String oid = v.getString("oid");
				if (oid.charAt(0) == 'J') {
					id = oid;
				}
			}
		}
    doNotOverlap = v.getBoolean("doNotOverlap");
    
    setCustomData(v.getValues("custom"));
  }

  private static String stringState(int state) {
  	switch (state) {
  		case CronJob.STATE_PENDING: {
  			return "pending";
  		}
  		case CronJob.STATE_SUSPENDED: {
  			return "suspended";
  		}
  		case CronJob.STATE_CANCELLED: {
  			return "cancelled";
  		}
  		default: {
  			return "running";
  		}
  	}
  }
  
	/** Set as suspended to reduce overhead */
	public void suspend() {
		execState = CronJob.STATE_SUSPENDED;
	}

  /** @return (name, interval/1000, execState) */
	public String toString() {
		StringBuffer	rep = new StringBuffer();
		rep.append("(");
			rep.append(name).append(", ");
			// The interval is shown in seconds; 1500 becomes 1.5.
			rep.append((double) interval/1000.0).append(", ");
			rep.append(stringState(execState));
		rep.append(")");
			
		return rep.toString();
	}

	/** Set as runnable once more */
	public void unsuspend() {
		execState = CronJob.STATE_RUNNABLE;
	}

	public void update(Cron cr) {
		// Cron.updateTask has an empty body.
		cr.updateTask(this);
	}
}
