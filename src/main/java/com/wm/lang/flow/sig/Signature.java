package com.wm.lang.flow.sig;

import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowMapSet;
import com.wm.lang.flow.MapWmPathInfo;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSRecordUtil;
import com.wm.lang.ns.NSRecordWmPathProcessor;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.Namespace;
import com.wm.lang.ns.WmPathItem;

/**
 * A base class describing node's signature.
 *
 */
public class Signature {
    FlowElement node;
	Namespace	namespace;
    /**
     * Set once the selected node is reached and never reset here.
     */
    boolean     done = false;
	/**
	 * Created on the first createScope call and reused after that.
	 */
	NSSignature nodeScope;

public Signature(FlowElement node, Namespace namespace) {
	this.node = node;
	this.namespace = namespace;
}

/**
 * This method adds the fields heirarchically
 * to the pipeline NSRecord.
 * I use a utils to build structure and attach
 * to the pipeline if it doesn't exist.
 *
 * @param  pipeline		The pipeline record to add fields to.
 * @param  set			The setmap which represents the fields to add.
 */
static void addFieldsFromData(NSRecord pipeline, FlowMapSet set) {
	MapWmPathInfo path;

	if (pipeline == null || set == null) {
		return;
	}

	path = set.getParsedPath();
	if (path == null) {
		return;
	}

	NSField field = NSRecordUtil.createFromSample(set.getInput(), path.getDataName());
	if (field == null) {
		return;
	}

	NSField find;
	WmPathItem[] items = path.getPathItems();
	NSRecord parent = pipeline;
	for (int i=0; i<items.length-1; i++) {
		find = NSRecordWmPathProcessor.get(parent, items[i]);
		if (find instanceof NSRecord) {
			parent = (NSRecord)find;
		}
		else if (find != null) {
			return;
		}
		else {
			find = NSRecordWmPathProcessor.create(parent, items[i]);
			if (!(find instanceof NSRecord)) {
				return;
			}
			parent = (NSRecord)find;
		}
	}

	// get the resulting field at the specified path
	// if it doesn't exist, then just add field
	// else, we merge the records
	find = NSRecordWmPathProcessor.get(parent, items[items.length-1]);
	if (find == null) {
		NSRecordWmPathProcessor.put(parent, field, items[items.length-1]);
	}
	else if (find instanceof NSRecord) {
		if (field instanceof NSRecord) {
			NSRecordUtil.merge((NSRecord)field, (NSRecord)find, false);
		} else { 
			NSRecordWmPathProcessor.put(parent, field, items[items.length-1]);
	}
	}
	else if (field instanceof NSRecord) {
		NSRecordWmPathProcessor.put(parent, field, items[items.length-1]);
	}
}
/**
 * This method will setup the default enter/exit signature
 * for a scope.
 * We expect here that the scope element can only be used at tree level
 * and not at array level.
 *
 * @param  pipeline		The pipeline signature to be updated.
 * @param  selected		The selected node at which collection stops.
 */
public void addSignature(NSSignature pipeline, FlowElement selected) 
{
    // if pipeline = null, bail
    if (pipeline == null) {
        return;
    }

    // if current node is the one we're looking for, we're done.
    if (node == selected) {
        done = true;
        return;
    }

    // if node is disabled, bail
    if ( !node.isEnabled() ) {
        return;
    }

	// now we must deal with the transformation of the pipeline
	// via the scope of this element
	NSSignature scope = createScope(pipeline);

	// at this point the fake scope is created and is available to add
	// all data structures and fields.
	// Scope sig is defer to SignatureState for its children
	FlowElement nodes[] = node.getNodes();
	if (nodes != null) {
    	for (int i=0; i<nodes.length; i++) {
	    	// Stops at the first child whose subtree holds the selected node.
	    	if (SignatureState.collectSignature(scope, nodes[i], selected, namespace)) {
                done = true;
                break;
    	    }
    	}
    }

    // if we're not done, we've not hit the selected point yet, recover our scope and keep going
	if (!done) {
		recoverScope(pipeline.getInput(), scope.getInput());
	} else {
	    // we're done, so pass the IN/OUT up the tree
	    pipeline.setInput(scope.getInput());
	    pipeline.setOutput(scope.getOutput());
	}
}
/**
 * The logic method will take the pipeline signature and create
 * any scope dataframe changes on top of it as part of config.
 *
 * It will return the pipeline if no scope is defined, or will
 * return a true dataframe clone of the scope return.
 *
 */
public NSSignature createScope(NSSignature pipeline) 
{
	if (nodeScope != null) {
		return nodeScope;
	}

	String scope = node.getScope();
	if (scope == null || scope.length() == 0) {
		return pipeline;
	}

	MapWmPathInfo path = MapWmPathInfo.create(scope);
	if (path == null) {
		return pipeline;
	}

	// now create nodes
	NSRecord record = pipeline.getInput();
	WmPathItem pathInfo[] = path.getPathItems();
	for (int i=0; i<pathInfo.length; i++) {
		NSField field = NSRecordWmPathProcessor.get(record, pathInfo[i]);
		if (field instanceof NSRecord) {
			record = (NSRecord)field;
		}
		else {
			NSRecord rec = new NSRecord(namespace, pathInfo[i].getName(), 0);
			record.addField(rec);
			record = rec;
		}
	}

	NSRecord input = new NSRecord(namespace, record.getName(), record.getDimensions());
	NSRecordUtil.merge(record, input);
	// The same record serves as both input and output of the scope.
	nodeScope = new NSSignature(input, input); 
	return nodeScope;
}
/**
 * @return	Returns boolean.
 */
public boolean isDone() {
	return done;
}
/**
 * This method is called to mark fields.  If we encounter a record
 * reference, it can't be edited (at this point).
 *
 */
static void markNode(NSField field, boolean state) 
{
	if (field == null) {
		return;
	}

	field.setUIEditable(state);
	if (field instanceof NSRecordRef) {
		return;
	}

	if (field instanceof NSRecord) {
		NSRecord record = (NSRecord)field;
		NSField nodes[] = record.getFieldNodes();
		if (nodes != null) {
			for (int i=0; i<nodes.length; i++) {
				markNode(nodes[i], state);
			}
		}
	}
}
/**
 * Recovers a scoped pipeline by incorporating into pipeline any changes made
 * by the scoped pipeline.
 *
 * @param  pipeline		The pipeline to be updated during scope leave.
 * @param  scopeRec		The record representing the scoped pipeline.
 */
public void recoverScope(NSRecord pipeline, NSRecord scopeRec) 
{
	String scope = node.getScope();
	if (scope == null || scope.length() == 0) {
		return;
	}

	MapWmPathInfo path = MapWmPathInfo.create(scope);
	if (path == null) {
		return;
	}

	NSRecordWmPathProcessor.put(pipeline, scopeRec, path.getPathItems());
}
}
