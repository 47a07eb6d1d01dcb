package com.wm.lang.flow.sig;

import com.wm.lang.flow.FlowBranch;
import com.wm.lang.flow.FlowElement;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordUtil;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.Namespace;

/**
 * Signature of a branch node. Only one child of a branch runs, so each child is collected on its
 * own copy of the pipeline. When the selected node lies in a child, that child's pipeline is the
 * result; otherwise the pipeline after the branch holds the fields of every child's result.
 */
public class BranchSignature extends Signature {
public BranchSignature(FlowBranch node, Namespace namespace) {
	super(node, namespace);
}

public void addSignature(NSSignature pipeline, FlowElement selected)
{
    if (pipeline == null) {
        return;
    }

    if (node == selected) {
        done = true;
        return;
    }

    if ( !node.isEnabled() ) {
        return;
    }

	FlowElement nodes[] = node.getNodes();
	if (nodes == null || nodes.length == 0) {
		return;
	}

	NSSignature scope = createScope(pipeline);
	NSRecord input = scope.getInput();
	NSRecord output = scope.getOutput();
	NSRecord mergedIn = emptyCopy(input);
	NSRecord mergedOut = emptyCopy(output);

	for (int i=0; i<nodes.length; i++) {
		NSSignature child = new NSSignature(copy(input), copy(output));
		if (SignatureState.collectSignature(child, nodes[i], selected, namespace)) {
			done = true;
			pipeline.setInput(child.getInput());
			pipeline.setOutput(child.getOutput());
			return;
		}
		NSRecordUtil.merge(child.getInput(), mergedIn, false);
		NSRecordUtil.merge(child.getOutput(), mergedOut, false);
	}

	scope.setInput(mergedIn);
	scope.setOutput(mergedOut);
	recoverScope(pipeline.getInput(), scope.getInput());
}

static NSRecord copy(NSRecord record)
{
	return (record == null) ? null : NSRecordUtil.deepClone(record);
}

static NSRecord emptyCopy(NSRecord record)
{
	if (record == null) {
		return null;
	}
	NSRecord empty = (NSRecord)record.clone();
	empty.removeAllFields();
	return empty;
}
}
