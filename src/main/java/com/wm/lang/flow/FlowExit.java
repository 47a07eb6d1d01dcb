package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.util.JournalLogger;
import com.wm.util.LocalizedExceptionInfo;
import com.wm.util.Values;

public class FlowExit extends FlowElementSimple {
	public static final String KEY_EXIT_FROM = "from";
	public static final String KEY_EXIT_SIGNAL = "signal";
	public static final String KEY_EXIT_FAILURE_MESSAGE = "failure-message";
	
	public static final String EXIT_SUCCESS = "SUCCESS";
	public static final String EXIT_FAILURE = "FAILURE";
	
	public static final String EXCEPTION_BUNDLE_BASE_NAME = "com.wm.lang.flow.resources.FlowExceptionBundle";
	
	public static final String[] signalOptions = {EXIT_SUCCESS, EXIT_FAILURE};

	static final int SUCCESS = 0;
	static final int FAILURE = 1;
	
	String from;
	int signal;
	String message;
	LocalizedExceptionInfo localInfo;
	Object[] msgSubList;
	String clonedMessage;
	
	boolean done;
	
	static final String KEY_EXIT_STATE_DONE = "done";
	
	public FlowExit(Values val) {
		super(val);
		type = "EXIT";
	}
	
	public IData getAsData() {
		IData result = super.getAsData();
		IDataCursor ic = result.getCursor();
		
		if (from != null) {
			IDataUtil.put(ic, KEY_EXIT_FROM, from);
		}
			
		// The signal is always written, and it defaults to SUCCESS.
		IDataUtil.put(ic, KEY_EXIT_SIGNAL, signal == FAILURE ? EXIT_FAILURE : EXIT_SUCCESS);
			
		if (message != null) {
			IDataUtil.put(ic, KEY_EXIT_FAILURE_MESSAGE, message);
		}
			
		ic.destroy();
		
		return result;
	}
	
	/**
	 * Localized info takes precedence over the message text. A SUCCESS exit yields no exception.
	 */
	public Exception getFailure() {
		if (signal == FAILURE) {
			if (localInfo != null) {
				return new FlowException(localInfo);
			}
			
			return new FlowException(clonedMessage);
		}
		
		return null;
	}

	public LocalizedExceptionInfo getLocalizedExceptionInfo() {
		return localInfo;
	}
	
	public NSRecord getProperties() {
		NSRecord params = super.getProperties();
		NSField from = new NSField(null, KEY_EXIT_FROM, NSField.FIELD_STRING, NSField.DIM_SCALAR);
			
		/*
			Set the hints for this field so that it can
			be edited  
		*/
		IData hints = from.getHints();
		
		if (hints == null) {
			hints = IDataFactory.create();
			from.setHints(hints);
		}

		IDataCursor ic = hints.getCursor();
		/*
			Add an entry to the hints for the field so it becomes
			read/write
		*/
		ic.insertAfter("field_usereditable", String.valueOf(true));
		/*
			Destroy the cursor
		*/
		ic.destroy();
					
		/*
			Set the string options of the fields
		*/
		from.setStringOptions(new String[] {"$parent", "$loop", "$flow"});
			
		params.addField(from);
			
		NSField signal = new NSField(null, KEY_EXIT_SIGNAL, NSField.FIELD_STRING, NSField.DIM_SCALAR);
		
		signal.setStringOptions(signalOptions);
			
		params.addField(signal);
			
		params.addField(new NSField(null, KEY_EXIT_FAILURE_MESSAGE, NSField.FIELD_STRING, NSField.DIM_SCALAR));
			
		return params;
	}
	
	public Values getReportable() {
		Object[][] o = {	{KEY_EXIT_FROM, from},
							{KEY_EXIT_SIGNAL, signal == FAILURE ? EXIT_FAILURE : EXIT_SUCCESS},
							{KEY_EXIT_FAILURE_MESSAGE, message}
						};
			
		return super.getReportable().copyFrom(new Values(o));
	}
	
	public Values getStateValues() {
		// done is saved as "true" or "false" and is read back with getBoolean.
		Object[][] o = {	{KEY_EXIT_STATE_DONE, String.valueOf(done)}
						};
						
		return super.getStateValues().copyFrom(getValues()).copyFrom(new Values(o));
	}
	
	public Values getValues() {
		Object[][] o = {	{KEY_EXIT_FROM, from},
							{KEY_EXIT_SIGNAL, signal == FAILURE ? EXIT_FAILURE : EXIT_SUCCESS},
							{KEY_EXIT_FAILURE_MESSAGE, message}
						};
			
		return super.getValues().copyFrom(new Values(o));
	}
	
	public boolean hasNodes() {
		return false;
	}
	
	/**
	 * Resolves the failure message against the pipeline and marks the
	 * flow state as exited through this node.
	 *
	 * @param state Current state of the Flow invocation
	 */
	public void invoke(FlowState state) {
		if (JournalLogger.isLogEnabled(14,
			49, 7)) {
			JournalLogger.log(14,
				49, 7,
				name, state.toString()); 
		}
		
		if (msgSubList != null) {
			// Substitution runs on every invoke, so the failure text reflects the pipeline at the
			// moment of exit.
			clonedMessage = MapSet.substituteVars(msgSubList, state.getPipeline());
		}
			
		/* mark flow state so it knows the exit node and status */
		state.setExit(this);
		
		// mark flow state as being done
		state.setDone(true);
	}
	
	public boolean isExitDone() {
		return done;
	}
	
	boolean isExitFlow() {
		return from != null && from.equals("$flow");
	}

	/**
	 * Any from value other than the three keywords is treated as a label name.
	 */
	boolean isExitLabel() {
		return !(isExitFlow() || isExitParent() || isExitLoop());
	}
	
	boolean isExitLoop() {
		// A missing from counts as "$loop", so by default the exit stops at the nearest loop.
		return from == null || from.equals("$loop");
	}
	
	boolean isExitParent() {
		return from != null && from.equals("$parent");
	}
	
	/**
	 * Initialize the FlowElement from an IData object
	 *
	 * @param val Contains the properties of the FlowElement
	 */
	public void setFromData(IData val) {
		super.setFromData(val);
		
		IDataCursor ic = val.getCursor();
		
		from = IDataUtil.getString(ic, KEY_EXIT_FROM);
		
		String ret = IDataUtil.getString(ic, KEY_EXIT_SIGNAL);
		
		// Null or "SUCCESS" in any case gives SUCCESS, and "FAILURE" in any case gives FAILURE.
		// Any other text leaves signal unchanged.
		if (ret != null && !ret.equalsIgnoreCase(EXIT_SUCCESS)) {
			if (ret.equalsIgnoreCase(EXIT_FAILURE)) {
				signal = FAILURE;
			}
		} else
			signal = SUCCESS;
			
		message = IDataUtil.getString(ic, KEY_EXIT_FAILURE_MESSAGE);
		if (message != null) {
			// When no substitution list results, the message is used as is. Otherwise invoke
			// rebuilds clonedMessage from the pipeline.
			msgSubList = MapSet.processPath(MapSet.parseVars(message));
			if (msgSubList == null) {
				clonedMessage = new String(message);
			}
		}
	}
	
	public void setLocalizedExceptionInfo(String key, String sourceID, String sub) {
		// A single substitution is wrapped in a one-element array.
		setLocalizedExceptionInfo(key, sourceID, new Object[]{sub});
	}
	
	public void setLocalizedExceptionInfo(String key, String sourceID, Object[] subs) {
		localInfo = new LocalizedExceptionInfo(EXCEPTION_BUNDLE_BASE_NAME, key, subs,
			 getClass().getClassLoader());
	}

	/**
	 * setValues reparses from, signal and message before done is restored, so the node carries
	 * both its definition and its saved done flag.
	 */
	public void setStateValues(Values val) {
		super.setStateValues(val);
		setValues(val);
		done = val.getBoolean(KEY_EXIT_STATE_DONE);
	}
	
	/**
	 * Sets the values of this FlowElement's data structure
	 *
	 * @param val Vals containing all of the properties for this FlowElement
	 */
	public void setValues(Values val) {
		super.setValues(val);
			
		from = val.getNonEmptyString(KEY_EXIT_FROM);
			
		String ret = val.getString(KEY_EXIT_SIGNAL);
			
		if (ret != null && !ret.equalsIgnoreCase(EXIT_SUCCESS)) {
			if (ret.equalsIgnoreCase(EXIT_FAILURE)) {
				signal = FAILURE;
			}
		} else
			signal = SUCCESS;
			
		message = val.getString(KEY_EXIT_FAILURE_MESSAGE);
		if (message != null) {
			msgSubList = MapSet.processPath(MapSet.parseVars(message));
			if (msgSubList == null) {
				clonedMessage = new String(message);
			}
		}
	}

	/**
	 * Returns false only at top level, when current is null. Every other case returns true, and
	 * done records whether current is where this exit stops: the nearest LOOP or RETRY for
	 * "$loop", the current node for "$parent", or the node whose name matches the label.
	 */
	public boolean shouldExit(FlowElement current) {
		// if top-level
		if (current == null)
			return false;
			
		// helper boolean to determine whether current is a loop
		boolean loop = current.type.equals("LOOP") || current.type.equals("RETRY");

		// if this node exits the flow
		if (isExitFlow()) {
			// Exiting the flow never sets done, so no enclosing node stops it.
			return true; 
		}
		
		// if this node exits the nearest loop
		if (isExitLoop()) {
			// if current node is a loop use this as exit point
			if (loop)
				done = true;
		} else if (isExitParent()) {
			// force current node to exit
			done = true;
		// else if this node exits to label
		} else {
			// if current node match label exit here
			if (current.getName() != null && from.equals(current.getName()))
				done = true;
		}
			
		// signal exit for new node
		return true;
	}
}
