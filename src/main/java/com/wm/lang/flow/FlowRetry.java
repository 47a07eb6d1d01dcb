/*
 * Repeats a node's children until the outcome stops matching the repeat-on setting or the retry
 * limit is reached. init saves the pipeline and fixes count and backoff, resolving them from the
 * pipeline through MapSet when they hold variable references. Each invoke call then either starts
 * the next child or, at the end of an attempt or after an error, decides whether to restart at
 * child 0. A restart after an error also restores the saved pipeline, publishes $retries and may
 * sleep. getStateValues/setStateValues carry the saved pipeline and retry counter along with the
 * configuration, so a run can be resumed.
 */
package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

/**
 * Repeater of nodes with a limit.  A node and all of its descendants (which can be
 * empty) are repeated a certain number of times.
 * By default, the loop is repeated on failure and broken out of on success (that is,
 * no errors).  This behavior can be overridden with the <code>repeat-on</code>
 * property.
 */

public class FlowRetry extends FlowElement {

	/**
	 * Values compared against loopon: true repeats after an attempt that ends without error, false
	 * repeats after an attempt that ends in error.
	 */
	static final boolean SUCCESS = true;
	static final boolean FAILURE = false;

	// Concrete elements
	public static final String KEY_RETRY_MAXCOUNT = "count";
	public static final String KEY_RETRY_BACKOFF = "backoff";
	public static final String KEY_RETRY_LOOPON = "repeat-on";
	/**
	 * Offered as the choices for repeat-on in getProperties; getAsData and getValues write back
	 * exactly these two strings.
	 */
	static final String looponOptions[] = { "FAILURE", "SUCCESS" };
	// Pipeline variables
	public static final String KEY_RETRY_COUNT = "$retries";

	/**
	 * Pause in milliseconds before each repeat; zero or less means no pause.
	 */
	long backoff_ms;
	String backoffString;
	/**
	 * Non-null when the backoff text refers to pipeline variables, in which case init recomputes
	 * backoff_ms for every run; when null, backoff_ms was fixed at load time.
	 */
	Object[] backoffSubList;
	boolean loopon;
	/**
	 * Maximum number of repeats after the first attempt; a negative value means no limit and zero
	 * means no repeats.
	 */
	int count;
	String countString;
	Object[] countSubList;
	/**
	 * Pipeline snapshot taken in init, used to refill the pipeline before a repeat that follows an
	 * error.
	 */
	IData save_pipeline;
	/**
	 * Repeats started in the current run; reset to zero by init and published to children as
	 * $retries.
	 */
	int retries;

	static final String KEY_RETRY_STATE_SAVEPIPELINE = "savePipeline";
	static final String KEY_RETRY_STATE_RETRIES = "retries";

public FlowRetry(Values val) {
	super(val);
	type = "RETRY";
}

/**
 * count and backoff are written only when they were set, while repeat-on is always written, so a
 * default FAILURE shows up explicitly.
 */
public IData getAsData() {
	IData val = super.getAsData();
	IDataCursor ic = val.getCursor();
	if (countString != null)
		IDataUtil.put(ic, KEY_RETRY_MAXCOUNT, countString);
	if (backoffString != null)
		IDataUtil.put(ic, KEY_RETRY_BACKOFF, backoffString);
	IDataUtil.put(ic, KEY_RETRY_LOOPON, loopon ? "SUCCESS" : "FAILURE");
	ic.destroy();
	return val;
}

/**
 * Returns the string representing the type of this node
 * @return the string representing the type of this node
 */
public String getDisplayType() {
	return "REPEAT";
}

/**
 * Returns the properties for this node
 * @return the properties for this node
 */
public NSRecord getProperties() {
	NSRecord params = super.getProperties();
	params.addField(new NSField(null, KEY_RETRY_MAXCOUNT, NSField.FIELD_STRING, NSField.DIM_SCALAR));
	params.addField(new NSField(null, KEY_RETRY_BACKOFF, NSField.FIELD_STRING, NSField.DIM_SCALAR));
	NSField loopon = new NSField(null, KEY_RETRY_LOOPON, NSField.FIELD_STRING, NSField.DIM_SCALAR);
	loopon.setStringOptions(looponOptions);
	params.addField(loopon);
	return params;
}

/**
 * retries is stored as a string; setStateValues reads it back with getInt.
 */
public Values getStateValues() {
	Object[][] o = { 
		{ KEY_RETRY_STATE_SAVEPIPELINE, save_pipeline},
		{ KEY_RETRY_STATE_RETRIES, String.valueOf(retries) },
	};
	return super.getStateValues().copyFrom(getValues()).copyFrom(new Values(o));
}

public Values getValues() {
	Object[][] o = { 
		{ KEY_RETRY_MAXCOUNT, countString },
		{ KEY_RETRY_BACKOFF, backoffString },
		{ KEY_RETRY_LOOPON, loopon ? "SUCCESS" : "FAILURE" },
	};
	return super.getValues().copyFrom(new Values(o));
}

public void init(FlowState state) {
	// The snapshot is taken before any child runs, so every repeat after an error starts from the
	// pipeline as it was on entry.
	save_pipeline = IDataUtil.clone(state.getPipeline());
	retries = 0;
	if (countSubList != null) {
		String text = MapSet.substituteVars(countSubList, state.getPipeline());
		try {
			// Text that is not an integer, such as "three", makes count -1, which invoke treats as
			// no limit.
			count = Integer.valueOf(text).intValue();
		} catch (Exception e) {
			count = -1;
		}
	}
	if (backoffSubList != null) {
		String text = MapSet.substituteVars(backoffSubList, state.getPipeline());
		backoff_ms = convertTime(text);
	}
}

public void invoke(FlowState state) {
	if (JournalLogger.isLogEnabled(7, 49, 7)) {
		JournalLogger.log(7, 49, 7, getDebugLabel(), state.toString());
	}
	// An exit request ends the loop at once; the shared block at the end still removes $retries.
	if (state.shouldExit(this)) {
		state.willExit();
		state.setDone(true);
		// fall through to cleanup
	} else {
		// A repeat is only considered once all children have run or an error is pending; otherwise
		// control goes straight to the next child.
		if (!state.hasMoreNodes() || state.getError() != null) {
			// go back into the node at the start
			if (state.getError() != null && loopon == FAILURE || state.getError() == null && loopon == SUCCESS) {
				// Worked example with count 2 and repeat-on FAILURE, every attempt failing:
				// retries becomes 1 and then 2, and both pass the check. On the third failure it
				// becomes 3, which exceeds 2, so the loop ends after three attempts in all.
				retries++;
				if (count < 0 || retries <= count) {
					if (JournalLogger.isLogEnabled(17, 49, 7)) {
						JournalLogger.log(17, 49, 7, String.valueOf(retries), String.valueOf(count));
					}
					// The error is cleared and the pipeline is emptied in place and refilled from
					// the snapshot, so the same pipeline object held by the state starts the
					// repeat with the entry values.
					if (state.getError() != null) {
						state.clearError();
						IData pipe = state.getPipeline();
						IDataCursor cursor = pipe.getCursor();
						if (cursor.first()) {
							// Deletes entries one by one until the cursor reports nothing left to
							// delete.
							while (cursor.delete()) {
								// empty
							}
						}
						cursor.destroy();
						IDataUtil.append(save_pipeline, pipe);
					}
					IData pipeline = state.getPipeline();
					IDataCursor cursor = pipeline.getCursor();
					// Children see the attempt number: 1 during the first repeat, 2 during the
					// second, and so on.
					if (cursor.first(KEY_RETRY_COUNT)) {
						cursor.setValue(String.valueOf(retries));
					} else {
						cursor.insertAfter(KEY_RETRY_COUNT, String.valueOf(retries));
					}
					cursor.destroy();
					// Resets the child index; the pushNextNode call below then starts child 0
					// again.
					state.setNextNode(0);
					// The pause is skipped when the state ignores timeouts, and an interrupted
					// sleep is ignored, so the repeat proceeds early.
					if (!state.ignoreTimeouts && backoff_ms > 0) {
						try {
							Thread.currentThread().sleep(backoff_ms);
						} catch (Exception ignored) {}
					}
				} else {
					// we exceeded the retry count
					state.setDone(true);
				}
			} else {
				// exit the node, nothing left to execute
				state.setDone(true);
			}
		}
		// move on to next node
		if (state.pushNextNode() == null) {
			// nothing left to do in the node
			state.setDone(true);
		}
	}
	// Runs however the loop ended (exit request, limit reached or outcome not matching repeat-on),
	// so $retries never leaks to later steps.
	if (state.current().isDone()) {
		// at the end
		IData pipeline = state.getPipeline();
		IDataCursor cursor = pipeline.getCursor();
		if (cursor.first(KEY_RETRY_COUNT)) {
			cursor.delete();
		}
		cursor.destroy();
	}
}

/**
 * A null argument leaves the node unchanged. If any read throws, the trace is printed and the
 * fields not yet read keep their earlier values.
 */
public void setFromData(IData val) {
	if (val == null)
		return;
	super.setFromData(val);
	IDataCursor ic = val.getCursor();
	try {
		countString = IDataUtil.getString(ic, KEY_RETRY_MAXCOUNT);
		countSubList = MapSet.processPath(MapSet.parseVars(countString));
		// A literal count is read as an int; if the key is absent, count is 0, meaning one attempt
		// and no repeats.
		if (countSubList == null) {
			if (ic.first(KEY_RETRY_MAXCOUNT))
				count = IDataUtil.getInt(ic);
			else
				count = 0;
		}
		String LO = IDataUtil.getString(ic, KEY_RETRY_LOOPON);
		// Only "success" in any letter case selects SUCCESS; "FAILURE", other text or a missing
		// key all give FAILURE.
		loopon = (LO != null ? LO.equalsIgnoreCase("success") : FAILURE);
		backoffString = IDataUtil.getString(ic, KEY_RETRY_BACKOFF);
		backoffSubList = MapSet.processPath(MapSet.parseVars(backoffString));
		if (backoffSubList == null) {
			backoff_ms = convertTime(backoffString);
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
	ic.destroy();
}

/**
 * Configuration is applied before the saved pipeline and counter, so a resumed node has the limits
 * and progress of the run that was saved.
 */
public void setStateValues(Values val) {
	super.setStateValues(val);
	setValues(val);
	save_pipeline = val.getValues(KEY_RETRY_STATE_SAVEPIPELINE);
	retries = val.getInt(KEY_RETRY_STATE_RETRIES);
}

/**
 * Mirrors setFromData for Values, except that a literal count goes straight through getInt with no
 * check that the key exists.
 */
public void setValues(Values val) {
	if (val == null)
		return;
	super.setValues(val);
	try {
		countString = val.getString(KEY_RETRY_MAXCOUNT);
		countSubList = MapSet.processPath(MapSet.parseVars(countString));
		if (countSubList == null) {
			count = val.getInt(KEY_RETRY_MAXCOUNT);
		}
		String LO = val.getString(KEY_RETRY_LOOPON);
		loopon = (LO != null ? LO.equalsIgnoreCase("success") : FAILURE);
		backoffString = val.getString(KEY_RETRY_BACKOFF);
		backoffSubList = MapSet.processPath(MapSet.parseVars(backoffString));
		if (backoffSubList == null) {
			backoff_ms = convertTime(backoffString);
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
}

}
