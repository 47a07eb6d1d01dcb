package com.wm.lang.flow;

import com.wm.util.Cron;
import com.wm.util.CronJob;

/**
 * Cron daemon for flow timeouts.
 */
public class Timer {
	static Cron cron;

	static {
		try {
			// One daemon serves all flow timeouts and is created once when the class loads; a
			// failure here is only printed.
			cron = new Cron( 2, Thread.NORM_PRIORITY, "Flow Timeout Cron Daemon" );
		}
		catch( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 *
	 * Cancel a scheduled job.
	 *
	 * @param	cronJob		Job to cancel.
	 */
	static void cancel( CronJob cronJob ) {
		cron.cancelTask( cronJob );
	}

	/**
	 *
	 * Schedule a new job with the given time value.
	 *
	 * @param	name		Name of the runnable.
	 * @param	timerTask	Runnable task.
	 * @param	timeout		Time value passed to the job.
	 *
	 * @return	CronJob		The job that has been scheduled.
	 */
	static CronJob schedule( String name, Runnable timerTask, long timeout ) { 
		CronJob cronJob;

		// The job is created and scheduled in one step, then returned so the caller can cancel it
		// later.
		cronJob = new CronJob( name, timerTask, timeout );
		cron.scheduleTask( cronJob );
		return( cronJob );
	}

	/**
	 *
	 * PoliteTimerTask holds the running flow; running it does nothing.
	 */
	protected static class PoliteTimerTask implements Runnable {
		FlowState fs;

		/**
		 *
		 * Constructor.
		 *
		 * @param	fs			The running flow.
		 */
		public PoliteTimerTask( FlowState fs ) {
			super( );
			this.fs = fs;
		}

		public void run( ) {
		}
	}

	/**
	 *
	 * RudeTimerTask stops another thread.
	 */
	protected static class RudeTimerTask implements Runnable {
		Thread t;

		/**
		 *
		 * Constructor.
		 *
		 * @param	t			The thread to stop.
		 */
		public RudeTimerTask( Thread t ) {
			super( );
			this.t = t;
		}

		/**
		 *
		 * Kill the thread.
		 */
		public void run( ) {
			try {
				// stop raises ThreadDeath in the target thread wherever it is running; exceptions
				// thrown by this call are ignored.
				t.stop( );
			}
			catch( Exception e ) {
			}
		}
	}

}
