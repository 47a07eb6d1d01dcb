package com.wm.lang.flow.sig;

import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.FlowMap;
import com.wm.lang.flow.FlowMapCopy;
import com.wm.lang.flow.FlowMapDelete;
import com.wm.lang.flow.FlowMapSet;
import com.wm.lang.flow.MapWmPathInfo;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordUtil;
import com.wm.lang.ns.NSRecordWmPathProcessor;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.Namespace;

/**
 * Flow analysis for invoke.
 */
public class InvokeSignature extends Signature
{
	/**
	 * node is always a FlowInvoke, and the methods below cast it back to that type.
	 */
	public InvokeSignature(FlowInvoke node, Namespace namespace)
	{
		super(node, namespace);
	}
	
	
	/**
	 * Create a local scope for this invoke and add it to the new signature.
	 * Test if this node is the selected or the signature is within the
	 * node.  If the selected node, "nodeSelected" else, "nodeNotSelected"
	 * 
	 * @param pipeline
	 * @param selected
	 */
	public void addSignature(NSSignature pipeline, FlowElement selected)
	{
    	// if there is no pipeline, just leave
    	if (pipeline == null)
    		return;
    		
		// flag the signature done if this is the node selected
		done = node == selected;
		
		// this node to be included? (disabled nodes are only included when they are selected)
    	if (!node.isEnabled() && !done)
    		return;
    	
    	// setup a scope for the invoke 
    	NSSignature scope = createScope(pipeline);
    	
    	// now that there is a scope defined, either capture the signature
    	// or add the signature to the main one
    	if (done)
    	{
    		// this node is actually included in the signature
    		nodeSelected(scope);
    		
     		// reset the pipeline to the captured scope
     		pipeline.setInput(scope.getInput());
     		// Both halves of the pipeline are replaced, so the scope becomes the result. Because
     		// done is set before the enabled check, a disabled node still reaches this point when
     		// it is the one selected.
     		pipeline.setOutput(scope.getOutput());
    	}
    	else
    	{
    		// process rest of pipeline
    		nodeNotSelected(scope);
    		// Only the scope input is handed back; the scope output is not carried into the
    		// pipeline.
    		recoverScope(pipeline.getInput(), scope.getInput());
    	}
	}
	
    /**
     * compute the input signature based on the input map
     * 
     * @param in
     * @return
     */
    NSRecord computeInput(NSRecord in)
    {
    	if (((FlowInvoke)node).getInputMap() != null)
    	{
    		FlowMap map = ((FlowInvoke)node).getInputMap();
    		MapSignature inputMap = new MapSignature(map, this.namespace);
    		// deleteLeft is true for the input map here and false for the output map in
    		// computeOutput.
    		inputMap.setDeleteLeft(true);
    		in = inputMap.computeInput(in);
    	}
    	
    	return in;
    }

    /**
     * compute the output signature based on input map and output map
     * 
     * @param input
     * @return
     */
    NSRecord computeOutput(NSRecord input)
    {
        NSRecord out = input;
        NSSignature sig;
        if (((FlowInvoke)node).getInputMap() != null) {
            // recompute the signature of input map
            FlowMap map = ((FlowInvoke)node).getInputMap();
            MapSignature inputMap = new MapSignature(map, this.namespace);
            // The input map is replayed on a fresh signature with an empty output record, and its
            // resulting input is the starting point for the service's output.
            sig = new NSSignature(out, new NSRecord(this.namespace));
            inputMap.nodeNotSelected(sig);
            out = sig.getInput();
        }

        // service node 'pipeline out' variables are not tracked but describe
        // the data put into the pipeline on completion of execution
        sig = getRealSignature((FlowInvoke)node, this.namespace);
        // Service outputs are merged after the input map has run. An unresolved service
        // contributes only an empty record plus any bind variables.
        if (sig != null && sig.getOutput() != null)
            NSRecordUtil.merge(sig.getOutput(), out, false);

        if (((FlowInvoke)node).getOutputMap() != null) {
            // service node may create variables not defined in the signature,
            // add these as well
            FlowMap map = ((FlowInvoke)node).getOutputMap();
            MapSignature outputMap = new MapSignature(map, this.namespace);
            outputMap.setDeleteLeft(false);
            out = outputMap.computeOutput(out);
        }

        return out;
    }

    /**
	 * Get the actual signature of a service without mark
	 * 
	 * @param invoke
	 * @param ns
	 * @return
	 */
	public static NSSignature getRealSignature(FlowInvoke invoke, Namespace ns)
	{
		// lookup the service
		NSService service = invoke.getService(ns, invoke.getService());
		// An unresolved service yields no signature here; empty records are substituted below, so
		// the returned signature never has a null input or output.
		NSSignature sig = service != null ? service.getSignature() : null;
		
		// copy the signature, use the input, and the output, if exist; otherwise, create one
		NSRecord in = null;
		NSRecord out = null;

		if (sig != null)
		{
			in = sig.getInput();
			out = sig.getOutput();

			if (in != null)
			{
				in = (NSRecord)in.deepClone();
				// Marking is applied to the deep clone, not to the record held by the service's
				// signature.
				Signature.markNode(in, false);
			}
 
			if (out != null)
			{
				out = (NSRecord)out.deepClone();
				Signature.markNode(out, false);
			}
		}
		
		// if no input and output, create it
		if (in == null)
			in = new NSRecord(ns);
		
		if (out == null)
			out = new NSRecord(ns);
		
		// Add the bind variables
		if (invoke.getInputMap() != null)
		{
			// get bind variables
			MapSignature mapSig = new MapSignature(invoke.getInputMap(), ns);
			// Bind variables from the input map are merged into the output, not the input.
			NSRecord bindVars = mapSig.getBindVars();

			// merge into output
			if (bindVars != null)
				NSRecordUtil.merge(bindVars, out, false);
		}
		
		// return the signature
		sig = new NSSignature(in, out);
		return sig;
	}
	
	/**
	 * Get the actual signature of a service without mark, with the paths
	 * used by the input and output maps added.
	 * 
	 * @param invoke
	 * @param ns
	 * 
	 * @return The actual signature of invoke without path mark.
	 */
	public static NSSignature getSignature(FlowInvoke invoke, Namespace ns)
	{
		NSSignature sig = getRealSignature(invoke, ns);
		
		// Look in the input map for copy targets and set fields and add them
		if (invoke.getInputMap() != null)
		{
			FlowMap map = invoke.getInputMap();
			NSRecord in = sig.getInput();
			// Copy targets and set fields from the input map become input fields, so paths the map
			// writes appear even when the service does not declare them.
			FlowElement nodes[] = map.getNodes();

			if (nodes != null)
			{
				MapWmPathInfo path;
				for (int i = 0; i<nodes.length; i++)
				{
					if (nodes[i] instanceof FlowMapCopy) 
					{
						FlowMapCopy copy = (FlowMapCopy)nodes[i];
						path = copy.getParsedTo();
						if (path != null) {
							NSRecordWmPathProcessor.create(in, path.getPathItems());
						}
					}
					else if (nodes[i] instanceof FlowMapSet)
					{
					    Signature.addFieldsFromData(in, (FlowMapSet)nodes[i]);
					}
				}
			}
		}
		
		// Look in the output map for copy sources and add them
		if (invoke.getOutputMap() != null)
		{
			FlowMap map = invoke.getOutputMap();
			NSRecord out = sig.getOutput();
			FlowElement nodes[] = map.getNodes();

			if (nodes != null)
			{
				MapWmPathInfo path;
				for(int i = 0; i<nodes.length; i++)
				{
					// Only copies count for the output map; their source paths are created in the
					// output so the paths the map reads exist there.
					if (!(nodes[i] instanceof FlowMapCopy))
						continue;
					
					FlowMapCopy copy = (FlowMapCopy)nodes[i]; 
					path = copy.getParsedFrom();
					if (path != null) {
						NSRecordWmPathProcessor.create(out, path.getPathItems());
					}
				}
			}
		}

		return sig;
	}

	
	/**
	 * Node is not selected.  Simply compute how to modify the pipeline
	 * based on the input/output maps
	 * 
	 * @param scope
	 */
	void nodeNotSelected(NSSignature scope)
	{
    	// first, compute the output
    	NSRecord out = computeOutput(scope.getInput());
    	
    	// now delete any fields in the output that are deleted
    	FlowMap map = ((FlowInvoke)node).getOutputMap();
    	
    	if (map != null)
    	{
        	// Deletes run after computeOutput, so a field removed by the output map is gone even
        	// if the service or the input map produced it.
        	FlowMapDelete deletes[] = map.getDeleteMaps();
        	
        	MapWmPathInfo path;
        	
        	if (deletes != null)
        	for (int i=0; i<deletes.length; i++)
        	{
        		path = deletes[i].getParsedPath();
        		if (path != null)
        		{
                    NSRecordWmPathProcessor.delete(out, path.getPathItems());
        		}
        	}
    	}
    	
    	// record the new output
    	scope.setInput(out);
	}
	
	/**
     * Node is selected.  Build the scope then collect the input and
     * output.  Since input may be a new variable (which is valid since
     * a selected invoke marks the end of the selected sig), the output
     * gets built last.
     * 
	 * @param scope
	 */
	void nodeSelected(NSSignature scope)
	{
		// remember the input also as the output
    	NSRecord input = scope.getInput();

    	// compute the new input and output
    	NSRecord in = computeInput((NSRecord)input.deepClone());
    	// computeInput is given a deep copy so that computeOutput starts from the unchanged input
    	// record.
    	NSRecord out = computeOutput(input);

    	// and capture into the signature
    	scope.setInput(in);
    	scope.setOutput(out);
	}
}
