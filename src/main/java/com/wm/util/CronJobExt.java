package com.wm.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Complex cron job: this is used for jobs that have a deeper scheduling
 * requirement than the time to the next run and the repeat interval. In
 * addition, after each run complex jobs are not rescheduled but instead
 * stigalized and kept in a starving list.
 *
 * Starvation is done at set times of the year (based on the
 * minutes/hours/days/months/weekdays bitmask mechanism in CronJobExt.
 *
 * Cron starts the processing of such jobs by setting up a small task that
 * becomes ready to run every minute. If a complex job is ready to be run then
 * it is added to the processing queue.
 */
public class CronJobExt extends CronJob {

	/**
	 * A value of 0 leaves that end of the range open.
	 */
	long startDate;
	long endDate;

	long minuteMask;
   	int hourMask;
	int dayOfMonthMask;
   	int monthMask;
	int dayOfWeekMask;
   
	// the last time this job was run (to make sure repeated ones
	// dont run within the same minute)
	long lastRun;

	public CronJobExt() {
		// Passing when=0 makes the superclass set nextRun to the current time.
		super(null, null, 0L);
	}

	// Create a CronJobExt with values retrieved from the persistent store.
	protected CronJobExt(Values val) {
		super(val);
	}

	public CronJobExt(String name, Runnable target, 	// various req
				long startDate, long endDate, 		// scheduling range
				long minuteMask, int hourMask, 		// various masks
				int dayOfMonthMask, int dayOfWeekMask, int monthMask) {
		super(name, target, 0);
		this.startDate = startDate;
		this.endDate = endDate;

		this.minuteMask = minuteMask;
		this.hourMask = hourMask;
		this.dayOfMonthMask = dayOfMonthMask;
		this.dayOfWeekMask = dayOfWeekMask;
		this.monthMask = monthMask;

		lastRun = 0;
	}

	// cant calculate in regular cron
	public void calcNextTime() {
	}

	public static CronJobExt createExt(Values val) {
		if (val != null) {
			return new CronJobExt(val);
		}
		return null;
	}

	public int getDayMonthMask() {
		return dayOfMonthMask;
	}

	public int getDayWeekMask() {
		return dayOfWeekMask;
	}

	public long getEndDate() {
		return endDate;
	}

	public int getHourMask() {
		return hourMask;
	}

	public long getMinuteMask() {
		return minuteMask;
	}

	public int getMonthMask() {
		return monthMask;
	}

	public int getRepeatType() {
		return REPEAT_COMPLEX;
	}

	public long getStartDate() {
		return startDate;
	}

	public Values getValues() {
		long now = System.currentTimeMillis();
		Values v = super.getValues();

		// copyFrom replaces the superclass "type" and "msDelta". Here msDelta is the time since
		// the last run, not until the next, and it is null before the first run.
		v.copyFrom(new Values(new Object[][] {
			{"type", "complex"},	

			{"lastRun", lastRun == 0 ? null : Long.toString(lastRun)},
			{"msDelta", lastRun == 0 ? null : Long.toString(now - lastRun)},

			{"startDate", Long.toString(startDate)},
			{"endDate", Long.toString(endDate)},
			{"minuteMask", Long.toString(minuteMask)},
			{"hourMask", Long.toString(hourMask)},
			{"dayOfMonthMask", Long.toString(dayOfMonthMask)},
			{"monthMask", Long.toString(monthMask)},

			{"dayOfWeekMask", Long.toString(dayOfWeekMask)}
		}));
		return v;
	} 

	public boolean isExpired() {
		// An endDate of 0 never expires.
		return (endDate > 0 && System.currentTimeMillis() > endDate);
	}

	public void setValues(Values v) {
		super.setValues(v);
	
		lastRun = v.getLong("lastRun");
		startDate = v.getLong("startDate");
		endDate = v.getLong("endDate");
		minuteMask = v.getLong("minuteMask");
		hourMask = v.getInt("hourMask");
		dayOfMonthMask = v.getInt("dayOfMonthMask");
		monthMask = v.getInt("monthMask");
		dayOfWeekMask = v.getInt("dayOfWeekMask");
	}

	// called once a minute to see if that time mask is appropriate
	// for this repeating job. If it is - it becomes runnable.
	// (internal code, override to fake out time if you need to)
	//
	// NB: skips runs that are too close to the previous (trying
	// as hard as possible to prevent repeats to the minute to 
	// occur). Note that other schemes like '20 minutes after this
	// minute' will not work right but that's ok
	//
	public boolean shouldRun(long time) {
		// Scans come every 60000 ms, so a 55000 ms floor allows one run per scan even with drift.
		// Example: lastRun=100000 and time=150000 gives 50000, so the job is skipped.
		if (time - lastRun < 55000) {
			return false;
		}

		// Fields come from the default time zone.
		Calendar	c = Calendar.getInstance();
		c.setTime(new Date(time));

		int dayOfWeek 	= c.get(Calendar.DAY_OF_WEEK);
		int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
		// MONTH is 0-based (January is 0) and DAY_OF_WEEK starts at Sunday = 1, so the masks must
		// use the same numbering.
		int month 	= c.get(Calendar.MONTH);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int min = c.get(Calendar.MINUTE);

		boolean ok = ((startDate == 0 || startDate < time) &&
			(endDate == 0 || endDate > time) &&

			Masks.isMatch(dayOfWeekMask, 	dayOfWeek) &&
			Masks.isMatch(dayOfMonthMask, 	dayOfMonth) &&
			Masks.isMatch(monthMask, 	month) &&
			Masks.isMatch(hourMask, 	hour) &&
			Masks.isMatch(minuteMask, 	min));

		// lastRun moves only on a match, so a skipped minute leaves the next one eligible.
		if (ok) lastRun = time;
		return ok;
	}

	public void update(Cron cr) {
		cr.updateTask(this);
	}
}
