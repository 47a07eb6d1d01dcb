/*
 * Abstract namespace service whose body is a FlowRoot tree, leaving plain and monitored invocation
 * to subclasses. The root is stored under the "flow" key when written out and rebuilt with
 * FlowRoot.createRoot when loaded, so a missing key leaves the root null.
 */
package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.Namespace;
import com.wm.util.Values;

/**
 * Extension to NSService whose body is a flow tree rooted at a FlowRoot.
 * This service is used to define flow services.
 */
public abstract class FlowService extends NSService {

	/**
	 * Service type passed to NSService by the public constructor.
	 */
	public static final NSServiceType SVC_FLOW = NSServiceType.create("flow", "default");

	FlowRoot flow;

	// XML TAGS
	public static final String KEY_FLOW_ROOT = "flow";

public FlowService(Namespace ns, NSPackage pkg, NSName node, FlowRoot flow) {
	super(ns, pkg, node, SVC_FLOW);
	this.flow = flow;
}

protected FlowService(Namespace ns, Values vals) {
	super(ns, vals);
}

/**
 * Returns this as IData
 */
public IData getAsData() {
	IData v = super.getValues();
	IDataCursor ic = v.getCursor();
	// The root is left out when absent, whereas getValues stores the key even when flow is null.
	if (flow != null)
		IDataUtil.put(ic, KEY_FLOW_ROOT, flow);
	ic.destroy();
	return v;
}

public FlowRoot getFlowRoot() {
	return flow;
}

public Values getValues() {
	Values v = super.getValues();
	v.put(KEY_FLOW_ROOT, flow);
	return v;
}
                               
public abstract IData invoke(IData pipeline) throws Exception;
                    
public abstract Values invoke(Values values) throws Exception;

public abstract FlowState invokeMonitor(IData pipe);

public abstract FlowState invokeMonitor(Values vals);

public abstract FlowState invokeMonitorInto(IData pipe, FlowState state);

public abstract FlowState invokeMonitorInto(Values vals, FlowState state);

public void setFlowRoot(FlowRoot fr) {
	flow = fr;
}

public void setFromData(IData val) {
	// val must not be null, because getCursor is called on it directly.
	super.setValues(Values.use(val));
	IDataCursor ic = val.getCursor();
	// A missing flow key gives null, and createRoot returns null for that.
	flow = FlowRoot.createRoot(IDataUtil.getIData(ic, KEY_FLOW_ROOT));
	ic.destroy();
}

public void setValues(Values val) {
	super.setValues(val);
	// Replaces any earlier root; a missing key sets flow to null.
	flow = FlowRoot.createRoot(val.getValues(KEY_FLOW_ROOT));
}

}
