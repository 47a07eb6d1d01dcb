/*
 * Flow service whose flow root is built on first use instead of at creation. The factory moves the
 * flow entry out of the service values and keeps it aside, and getFlowRoot builds the root from it
 * the first time no root exists, then drops the kept values.
 */
package com.wm.app.b2b.client.ns;

import com.wm.lang.flow.FlowRoot;
import com.wm.lang.flow.FlowService;
import com.wm.lang.ns.Namespace;
import com.wm.util.Values;

class LazyClientFlowService extends ClientFlowService  {

	private Values flowRootValues;
	
    /**
     * Constructor; the flow root is built from createProps on first use.
     */
    LazyClientFlowService
        (
            final Namespace namespace,
            final Values    v,
            final Values    createProps,
            final ContextWrapper aContext
         )
    {
        super(namespace, v, aContext);
        flowRootValues = createProps;
    }

    public static FlowService create
        (
        final Namespace namespace,
        final Values    v, 
        final ContextWrapper aContext
        )
    {
		final Values allValues = v;
		final Values keyFlowRootValues = allValues.getValues("flow");
		// Removes flow from the caller's Values object itself, so the rest is handed to the
		// superclass without it.
		allValues.remove("flow");
		return new LazyClientFlowService(namespace, allValues, keyFlowRootValues, aContext);
			
	}

    public FlowRoot getFlowRoot()
    {
		final FlowRoot existingFlowRoot = super.getFlowRoot();
		// If the flow entry was absent, flowRootValues is null and this method keeps returning
		// whatever the superclass holds.
		if (existingFlowRoot != null) return existingFlowRoot;
		if (flowRootValues != null) {
	    	setFlowRoot(FlowRoot.createRoot(flowRootValues));
	    	// Cleared after the first build so the root is made once and the source values can be
	    	// freed.
	    	flowRootValues = null;
		}
		return super.getFlowRoot();
    }
}
