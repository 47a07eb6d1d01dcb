package com.wm.lang.flow.sig;

import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowLoop;
import com.wm.lang.flow.MapWmPathInfo;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordUtil;
import com.wm.lang.ns.NSRecordWmPathProcessor;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.Namespace;
import com.wm.lang.ns.WmPathInfo;
import com.wm.lang.ns.WmPathItem;

/**
 * Flow analysis for Loops.  When loops, must look at the array
 * that is coming in and add the $iteration variable.
 * 
 * Dimensions of the in-array and out-array are reduced prior to
 * computing the loop signature and then recovered.
 */
public class LoopSignature extends Signature
{
	//	 the inarray and outarray for this loop
	MapWmPathInfo inPath;
	/**
	 * dimRecovery checks these for null and falls back to them when dimReduction returned no path.
	 */
	MapWmPathInfo outPath;

	public LoopSignature(FlowLoop node, Namespace ns)
	{
		super(node, ns);
		this.inPath = MapWmPathInfo.create(node.getInArray());
		this.outPath = MapWmPathInfo.create(node.getOutArray());
	}

	/**
	 * add the $iteration parameter to the pipeline input
	 * 
	 * @param pipeline
	 */
	void addLoopParameters(NSSignature pipeline)
	{
		// get the input of the loop
		NSRecord input = pipeline.getInput();
		
        // If the $iteration is a primitive, it cannot be changed during the iteration.
        // If the $iteration is a record, the change to its fields are not tracked.
        // If the $iteration is an array, the elements are not tracked.
        // In both cases, the elements of the $iteration are not tracked and 
        // thus the type information of elements (creates) are missing.
        // The WmPathItem here is to say that the $iteration is a primitive. The "create" method
        // determines whether the params exists or not. If it exists, does nothing.
        // If it is not there, create it with the default type. Since the value of 
        // the $iteration is unknown and type cannot determined, use DEFAULT type and value.
		WmPathItem item = new WmPathItem("$iteration", null, -1, -1, -1, 1, 0);
		NSRecordWmPathProcessor.create(input, item);
	}
	
	/**
	 * Add the signature to the current pipeline.  If this node is the
	 * selected node, it is added and processing ends; otherwise, the
	 * tree must be traversed.
	 * 
	 * @param pipeline
	 * @param selected
	 */
	public void addSignature(NSSignature pipeline, FlowElement selected)
	{
	// if there is no pipeline, just leave
	if (pipeline == null) 	
		return;

		// the loop itself is not part of the signature when selected;
		// just let traversal end when we hit the loop
		if (node == selected)
		{
			// A selected loop is not captured itself: done stops traversal but leaves the pipeline
			// as it was.
			done = true;
			return;
		}
	
	// if the node is not enabled, just leave
	if (!node.isEnabled()) 	
		return;
	
	// otherwise, see if there are any subnodes to process
	FlowElement nodes[] = node.getNodes();
	// A loop with no children leaves the pipeline untouched and adds no $iteration.
	if (nodes == null || nodes.length == 0)
		return;
	
	// Setup a scope for the loop
	NSSignature scope = createScope(pipeline);
	
	// Dimension Reduction
	String dimPaths[] = dimReduction(scope);

    // traverse the sub tree
    for (int nodeIndex = 0; nodeIndex < nodes.length; nodeIndex++) {
        // When a child holds the selected node, $iteration is added and the scope replaces the
        // pipeline without dimension recovery, so the result keeps the reduced per-element
        // dimensions.
        if (SignatureState.collectSignature(scope, nodes[nodeIndex], selected, this.namespace)) {
            done = true;
            addLoopParameters(scope);

            pipeline.setInput(scope.getInput());
            pipeline.setOutput(scope.getOutput());
            return;
        }
    }

	// Dimension Recovery
	dimRecovery(scope, dimPaths);

    // else process rest of pipeline
    recoverScope(pipeline.getInput(), scope.getInput());
	}

    /**
     * Add back one dimension to the field at the given path.
     * 
     * @param record
     *      The top record.
     * @param dimPath
     *      The original path to the field
     */
    void dimRecovery(NSRecord record, String dimPath)
    {
        // Adds exactly one dimension to the field the path names. An unparsable path or a missing
        // field is ignored.
        WmPathItem pathInfo[] = WmPathInfo.parsePath(dimPath);
        if (pathInfo == null)
            return;

        NSField find = NSRecordWmPathProcessor.get(record, pathInfo);
        if (find != null)
        	find.setDimensions(find.getDimensions() + 1);
    }

    /**
     * Recover a dimension level for a field. The WmPaths are the outPath or inPath of
     * the loop. Only one dimension is recovered, starting from the field itself and
     * walking up its parent records.
     * 
     * @param record
     *      The record which contains the in or out array of the loop.
     * @param pathInfo
     *      The in or out array paths
     */
    void dimRecovery(NSRecord record, WmPathItem pathInfo[])
    {
        if (pathInfo == null || record == null)
            return;

        NSField find = NSRecordWmPathProcessor.get(record, pathInfo);
        if (find == null)
            return;

        // Walks up to the first field that can take a dimension back: a type 1 field unless it
        // already has 2, any other field only at 0. Example: a type 1 field at 2 is skipped, and
        // its parent record at 0 becomes 1.
        do {
            if (find.getType() == NSField.FIELD_STRING) {
                if (find.getDimensions() != NSField.DIM_TABLE) {
                	find.setDimensions(find.getDimensions() + 1);
                    return;
                }
            } else {
                if (find.getDimensions() == NSField.DIM_SCALAR) {
                	find.setDimensions(find.getDimensions() + 1);
                    return;
                }
            }
            find = find.getParentRecord();
        } while (find != null);
    }

    /**
     * Perform recovery on the "surviving" arrays.
     * 
     * @param pipeline
     * @param dimPaths
     */
    void dimRecovery(NSSignature pipeline, String dimPaths[])
    {
        // A stored path names the field that was actually reduced, which may be an ancestor of the
        // array; otherwise the loop's own path is tried with the parent walk. Both arrays are
        // recovered in the input record, since reduction worked on input.
        if (dimPaths[0] != null) {
            dimRecovery(pipeline.getInput(), dimPaths[0]);
        } else if (inPath != null) {
            dimRecovery(pipeline.getInput(), inPath.getPathItems());
        }

        if (dimPaths[1] != null) {
            dimRecovery(pipeline.getInput(), dimPaths[1]);
        } else if (outPath != null) {
            dimRecovery(pipeline.getInput(), outPath.getPathItems());
        }
    }

    /**
     * Get the path after a dimension reduction.
     * 
     * @param record
     *      The record contains the target. This record is a sub record of the pipeline.
     * @param path
     *      The full relative path to the target.
     * @return
     *      The input path which will be used for dimensional reduction.
     */
    public static String dimReduction(NSRecord record, String path)
    {
        if (record == null || path == null || path.length() == 0)
            return null;

        WmPathItem pathInfo[] = WmPathInfo.parsePath(path);
        if (pathInfo == null)
            return null;

        // Reduces the first field along the path that has any dimension and returns that field's
        // path. Example: if the first item is a record with 1 dimension, it drops to 0 and its
        // path is returned. A missing field, a non-record before any array, or no array at all
        // returns null.
        for (int itemIndex = 0; itemIndex < pathInfo.length; itemIndex++) {
            NSField find = NSRecordWmPathProcessor.get(record, pathInfo[itemIndex]);
            if (find == null) {
                return null;
            }

            if (find.getDimensions() > 0) {
            	find.setDimensions(find.getDimensions() - 1);
                return WmPathInfo.createPath(find);
            }

            if (find instanceof NSRecord) {
                record = (NSRecord)find;
            } else {
                return null;
            }
        }

        return null;
    }

    /**
     * Perform dimensional reduction on the inArray and/or the outArray. The current pipeline
     * is not used outside the loop. It has no output after the loop exit. Thus,
     * the current pipeline after the loop and the "sub pipeline" of the loop can be merged.
     * Then, the output of the merged pipeline exists. The dimensional reduction on the merged
     * pipeline is performed based on the top record of the merged pipeline and the dimensional
     * relative inArray and outArray.
     * 
     * @param pipeline
     *      The current pipeline before the iterator of the loop is added.
     * @return
     *      The inArray and the outArray which has been reduced.
     */
    String[] dimReduction(NSSignature pipeline)
    {
        // Merge the output into the input if it holds the inarray or outarray,
        // then change the dimension
        NSRecord input = pipeline.getInput();
        NSRecord output = pipeline.getOutput();
        String inarray = ((FlowLoop)node).getInArray();
        String outarray = ((FlowLoop)node).getOutArray();

        // Output is folded into input only when it holds the in-array or the out-array, so that
        // the reduction below can find that array.
        if (output.getFieldCount() > 0) {
            NSField find = NSRecordWmPathProcessor.get(output, inarray);
            if (find == null) {
                find = NSRecordWmPathProcessor.get(output, outarray);
            }
            if (find != null) {
                NSRecordUtil.merge(output, input, false);
            }
        }

        // right is assigned to the left. Namespace record is a temp.
        output = input;

        // Dimension reduction
        String dimPaths[] = new String[2];
        dimPaths[0] = dimReduction(input, inarray);
        // output now refers to input, so both reductions act on the input record.
        dimPaths[1] = dimReduction(output, outarray);
        return dimPaths;
    }
}
