package com.wm.lang.flow.sig;

import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowRetry;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordWmPathProcessor;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.Namespace;
import com.wm.lang.ns.WmPathItem;

/**
 * Signature of a retry node.
 *
 */
public class RetrySignature extends Signature {
public RetrySignature(FlowRetry node, Namespace namespace) {
	super(node, namespace);
}

/**
 * Adds the $retries field to the pipeline. 
 *
 */
void addRetryParameters(NSSignature pipeline)
{
    if ( pipeline == null || pipeline.getInput() == null ) {
        return;
    }

    // Only the $retries field is added.
    NSRecord input = pipeline.getInput();
    WmPathItem item = new WmPathItem("$retries", null, -1, -1, -1, 1, 0);

    NSRecordWmPathProcessor.create(input, item);
}


/**
 * Collects the signature of the node's children and, once the selected
 * node is reached, adds the retry parameters to the scope.
 *
 */
public void addSignature(NSSignature pipeline, FlowElement selected) 
{
    // If node not enabled, bail
    if ( !node.isEnabled() ) {
        return;
    }

    // used super to figure out if we're done
    super.addSignature(pipeline, selected);

    // if we're done, we add the retry-specific parameters into pipeline
	if (done) {
		// If the base class already built a scope, the cached one is returned here. $retries then
		// lands in the record that was passed up as the pipeline input.
		NSSignature scope = createScope(pipeline);
		addRetryParameters(scope);
	}
}

}
