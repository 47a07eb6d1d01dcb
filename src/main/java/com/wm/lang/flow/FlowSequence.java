/*
 * Runs its children in order and stops according to exit-on. FAILURE, the default, stops at the
 * first error; SUCCESS stops once a child completes without error; DONE runs every child
 * regardless of outcome. invoke saves the pipeline after each error-free step, and when a child
 * fails and the sequence continues it clears the error and restores that snapshot. The start and
 * map flags, together with a disabled-element check, keep the first step, map children and
 * disabled elements from counting as a success under SUCCESS. Configuration and the runtime fields
 * round-trip through IData and Values.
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
 * A Sequence flow object is special list node that provides for the conditional 
 * execution of its subordinates.  The conditional value is set during initialization
 * and represents the default behavior:  stop on failure.  Additional values are:
 * stop on success, or stop on completion (regardless of pass/fail status).
 */
public class FlowSequence extends FlowElement {

	// Exit codes
	static final int FAILURE = 0;
	static final int SUCCESS = 1;
	static final int DONE = 2;
	// Concrete elements
	public static final String KEY_SEQUENCE_EXITON = "exit-on";
	public static final String[] exitonOptions = {
		"FAILURE","SUCCESS","DONE"
	};

	/**
	 * One of FAILURE, SUCCESS or DONE; 0 (FAILURE) when nothing sets it.
	 */
	int exiton;
	/**
	 * Pipeline as it stood after the last error-free step; a failing child is rolled back to it.
	 */
	IData save_pipeline;
	/**
	 * True from init until the first invoke call, which has run no child yet and so must not count
	 * as a success.
	 */
	boolean start;
	/**
	 * True when the child just started has type MAP; its error-free completion does not end a
	 * SUCCESS sequence.
	 */
	boolean map;

	// Persisted variables
	static final String KEY_SEQUENCE_STATE_SAVEPIPELINE = "savePipeline";
	static final String KEY_SEQUENCE_STATE_START = "start";
	static final String KEY_SEQUENCE_STATE_MAP = "map";
	// constants
	static final String VALUE_SUCCESS = "SUCCESS";
	static final String VALUE_FAILURE = "FAILURE";
	static final String VALUE_DONE = "DONE";

public FlowSequence(IData val) {
	super(val);
	type = "SEQUENCE";
}

public FlowSequence(Values val) {
	super(val);
	type = "SEQUENCE";
}

public IData getAsData() {
	IData val = super.getAsData();
	IDataCursor ic = val.getCursor();
	IDataUtil.put(ic, KEY_SEQUENCE_EXITON, exiton == SUCCESS ? VALUE_SUCCESS : exiton == DONE ? VALUE_DONE : VALUE_FAILURE);
	ic.destroy();
	return val;
}

public NSRecord getProperties() {
	NSRecord prop = super.getProperties();
	NSField exiton = new NSField(null, KEY_SEQUENCE_EXITON, NSField.FIELD_STRING, NSField.DIM_SCALAR);
	exiton.setStringOptions(exitonOptions);
    prop.addField(exiton);
	return prop;
}

public Values getStateValues() {
	Object[][] o = { 
		{ KEY_SEQUENCE_STATE_SAVEPIPELINE, save_pipeline},
		{ KEY_SEQUENCE_STATE_START, String.valueOf(start) },
		{ KEY_SEQUENCE_STATE_MAP, String.valueOf(map) },
	};
	return super.getStateValues().copyFrom(getValues()).copyFrom(new Values(o));
}

public Values getValues() {
	Object[][] o = { 
		{ KEY_SEQUENCE_EXITON, exiton == SUCCESS ? VALUE_SUCCESS : exiton == DONE ? VALUE_DONE : VALUE_FAILURE },
	};
	return super.getValues().copyFrom(new Values(o));
}

public void init(FlowState state) {
	save_pipeline = IDataUtil.clone(state.getPipeline());
	start = true;
}

public void invoke(FlowState state) {
	if (!FlowState.isRoot(this) && JournalLogger.isLogEnabled(8, 49, 7)) {
		JournalLogger.log(8, 49, 7, getDebugLabel(), state.toString());
	}
	boolean disabled = false;
	FlowElement fe = state.last();
	// An element that state.last() reports as not enabled is likewise not counted as a success.
	if (fe != null && !fe.isEnabled()) {
		disabled = true;
	}
	// Example with exit-on SUCCESS: a MAP child completes, map is true and the sequence continues;
	// the next non-map child completes without error and the sequence ends. Under DONE neither
	// outcome clause can match.
	if (state.shouldExit(this) || ((state.getError() == null) && (exiton == SUCCESS) && (!start && !map && !disabled)) || ((state.getError() != null) && (exiton == FAILURE))) {
		// done
		state.setDone(true);
		state.willExit();
	} else {
		if (state.getError() != null) {
			// The handler's exception is reset along with the state error, so later children run
			// as if no failure had occurred.
			FlowExceptionHandler fex = state.getFlowExceptionHandler();
			if (fex != null)
				fex.resetException();
			state.clearError();
			// pipeline may have been partially modified
			IData pipe = state.getPipeline();
			IDataCursor cursor = pipe.getCursor();
			// Empties the pipeline object in place and refills it from the snapshot, undoing
			// partial changes made by the failed child.
			if (cursor.first()) {
				while (cursor.delete()) {
					// empty
				}
			}
			cursor.destroy();
			IDataUtil.append(save_pipeline, pipe);
		} else {
			// A fresh snapshot after each error-free step means a later failure rolls back only to
			// this point.
			save_pipeline = IDataUtil.clone(state.getPipeline());
		}
		if (state.pushNextNode() == null) {
			// nothing left to do in the node
			state.setDone(true);
		} else {
			map = state.current().type.equals("MAP");
		}
		if (start)
			start = false;
	}
}

public void setFromData(IData val) {
	if (val == null)
		return;
	super.setFromData(val);
	IDataCursor ic = val.getCursor();
	try {
		String exitOnValue = IDataUtil.getString(ic, KEY_SEQUENCE_EXITON);
		// Null or "failure" in any case gives FAILURE; unrecognised text leaves exiton at its
		// earlier value.
		if (exitOnValue == null || exitOnValue.equalsIgnoreCase(VALUE_FAILURE)) {
			exiton = FAILURE;
		} else if (exitOnValue.equalsIgnoreCase(VALUE_SUCCESS)) {
			exiton = SUCCESS;
		} else if (exitOnValue.equalsIgnoreCase(VALUE_DONE)) {
			exiton = DONE;
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
	ic.destroy();
}

public void setStateValues(Values val) {
	super.setStateValues(val);
	setValues(val);
	// The saved pipeline goes through IDataUtil.clone before it is kept, and start and map are
	// restored so a resumed sequence continues mid-run.
	save_pipeline = IDataUtil.clone(val.getValues(KEY_SEQUENCE_STATE_SAVEPIPELINE));
	start = val.getBoolean(KEY_SEQUENCE_STATE_START);
	map = val.getBoolean(KEY_SEQUENCE_STATE_MAP);
}

public void setValues(Values val) {
	if (val == null)
		return;
	super.setValues(val);
	try {
		String exitOnValue = val.getString(KEY_SEQUENCE_EXITON);
		if (exitOnValue == null || exitOnValue.equalsIgnoreCase(VALUE_FAILURE)) {
			exiton = FAILURE;
		} else if (exitOnValue.equalsIgnoreCase(VALUE_SUCCESS)) {
			exiton = SUCCESS;
		} else if (exitOnValue.equalsIgnoreCase(VALUE_DONE)) {
			exiton = DONE;
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
}

}
