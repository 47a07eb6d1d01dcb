/*
 * Works out the pipeline signature (the input and output fields) that is in effect at a selected
 * element of a flow. getPipelineSignature seeds the input record from the service input signature,
 * then passes the root's top-level nodes in order to collectSignature. collectSignature hands each
 * node to a builder for its node kind, which updates the shared signature and says whether to
 * stop. When the selection is the flow's last node, as found by findLastNode and isLastNode
 * through the lastNode field, the service output signature is merged in. The array paths of the
 * nearest enclosing loop are then reduced once per loop ancestor.
 */
package com.wm.lang.flow.sig;

import com.wm.lang.flow.FlowBranch;
import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowExit;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.FlowLoop;
import com.wm.lang.flow.FlowMap;
import com.wm.lang.flow.FlowRetry;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.flow.FlowSequence;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordUtil;
import com.wm.lang.ns.NSRecordWmPathProcessor;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.Namespace;

public class SignatureState {
    FlowRoot root;
    Namespace namespace;
    NSSignature serviceSig;
    /**
     * Last node found by the most recent isLastNode call; it is overwritten on each call.
     */
    FlowElement lastNode;

    public SignatureState(FlowRoot root, Namespace namespace, NSSignature serviceSig) {
        this.root = root;
        this.namespace = namespace;
        this.serviceSig = serviceSig;
    }

    /**
     * adjust the pipeline output signature for when the user selects a node within a loop
     * */
    private void adjustLastMapOrInvokeInALoop(FlowElement selected, NSRecord outputPipeline) {
        // Only a selected map or invoke step is adjusted; any other selection leaves the record
        // untouched.
        if (notAMapOrAnInvoke(selected)) {
            return;
        }
        int loopAncestorCount = 0;
        FlowLoop firstLoopAncestor = null;
        FlowElement currentElement = selected;
        // Climbs toward the root, counting enclosing loops and keeping the nearest one; the
        // topmost element, which has no parent, is never tested itself.
        while (currentElement.getParent() != null) {
            if (currentElement instanceof FlowLoop) {
                loopAncestorCount++;
                if(firstLoopAncestor == null) {
                    firstLoopAncestor = (FlowLoop)currentElement;
                }
            }
            currentElement = currentElement.getParent();
        }
        if (loopAncestorCount == 0) {
            return;
        }
        // Both the input and the output array path of the nearest loop are reduced by the total
        // loop depth, e.g. an invoke inside two nested loops gets each path reduced twice.
        String inArrayPath = firstLoopAncestor.getInArray();
        reduceArrayPath(outputPipeline, inArrayPath, loopAncestorCount);
        String outArrayPath = firstLoopAncestor.getOutArray();
        reduceArrayPath(outputPipeline, outArrayPath, loopAncestorCount);
    }

    /**
     * Builds up a signature for a node.
     *
     * @param node an element in a flow
     * @return true if collecting should stop after this node
     */
    public static boolean collectSignature(NSSignature sig, FlowElement node, FlowElement selected, Namespace ns) {
        // Each builder writes into sig in place and reports through isDone whether the walk over
        // later nodes should stop here.
        if (node instanceof FlowInvoke) {
            InvokeSignature elementSignature = new InvokeSignature((FlowInvoke) node, ns);
            elementSignature.addSignature(sig, selected); // when this call returns, sig has been updated
            return elementSignature.isDone();
        } else if (node instanceof FlowMap) {
            MapSignature elementSignature = new MapSignature((FlowMap) node, ns);
            elementSignature.addSignature(sig, selected);
            return elementSignature.isDone();
        } else if (node instanceof FlowBranch) {
            BranchSignature elementSignature = new BranchSignature((FlowBranch)node, ns);
            elementSignature.addSignature(sig, selected);
            return elementSignature.isDone();
        } else if (node instanceof FlowLoop) {
            LoopSignature elementSignature = new LoopSignature((FlowLoop)node, ns);
            elementSignature.addSignature(sig, selected);
            return elementSignature.isDone();
        } else if (node instanceof FlowRetry) {
            RetrySignature elementSignature = new RetrySignature((FlowRetry)node, ns);
            elementSignature.addSignature(sig, selected);
            return elementSignature.isDone();
        } else if (node instanceof FlowSequence) {
            Signature elementSignature = new Signature((FlowSequence) node, ns);
            elementSignature.addSignature(sig, selected);
            return elementSignature.isDone();
        } else if (node instanceof FlowExit) {
            // An exit step adds nothing and never stops the walk; a node of any kind not listed
            // falls through to true and ends it.
            return false;
        }
        return true;
    }

    FlowElement findLastNode(FlowElement element) {
        // Maps and invokes are leaves for this search, and a disabled element is returned as is
        // without looking inside.
        if (element instanceof FlowMap || element instanceof FlowInvoke) {
        	return element;
        }
    	else if(!element.isEnabled()) {
    		return element;
    	}
    	
    	FlowElement[] nodes = element.getNodes();
        if (nodes == null || nodes.length == 0) {
            return element;
        }
        // Scans children from the end and descends into the last enabled one, e.g. for children
        // [map, sequence(invoke, disabled map)] it descends into the sequence and returns the
        // invoke; if no child is enabled, the element itself is the result.
        for (int i=nodes.length-1; i >= 0; i--) {
            if (nodes[i].isEnabled()) {
            	return findLastNode(nodes[i]);
            }
        }
        return element;
    }

    /**
     * Gets the pipeline signature.
     *
     * @return the pipeline signature.
     */
    public NSSignature getPipelineSignature(FlowElement selected) {
        NSRecord in=new NSRecord(namespace);
        NSRecord out=new NSRecord(namespace);
        // The input record starts from the service input signature's clone, passed through
        // Signature.markNode with false before it is merged in.
        if (serviceSig!=null && serviceSig.getInput()!=null) { // use the service input sig
            NSRecord input = (NSRecord)serviceSig.getInput().deepClone();
        	Signature.markNode(input,false);
            NSRecordUtil.merge(input,in);
        }
        NSSignature sig = new NSSignature(in, out);

        FlowElement[] nodes = root.getNodes();
        // With no top-level nodes the result holds only the service input fields and an empty
        // output.
        if (nodes == null || nodes.length == 0) {
        	return sig;
        }

        for (int i=0; i < nodes.length; i++) {
            // if the current node is a loop, merge in the service output signature
            if ((nodes[i] instanceof FlowLoop) && serviceSig!= null && serviceSig.getOutput() != null) {
                NSRecord output = (NSRecord)serviceSig.getOutput().deepClone();
        	    Signature.markNode(output,false);
                NSRecordUtil.merge(output, sig.getOutput(),false);
            }
            // Stops at the first node whose builder reports done, so later nodes add nothing.
            if (collectSignature(sig, nodes[i],selected,namespace)) {
                break;
            }
        }
        // The service output is merged only when the selection is the last node or a direct child
        // of it; the cloned record is then trimmed for enclosing loops.
        if (null !=serviceSig && null != serviceSig.getOutput() && isLastNode(selected)) { // use the service output sig
            NSRecord output = (NSRecord)serviceSig.getOutput().deepClone();
        	Signature.markNode(output,false);
            NSRecordUtil.merge(output, sig.getOutput(),true);            
            adjustLastMapOrInvokeInALoop(selected, output);
        } 
        return sig;
    }

    boolean isLastNode(FlowElement selected) {
        lastNode = findLastNode(root);
        // A last node directly under a branch is replaced by the branch, so selecting the branch
        // itself also counts as last.
        if (lastNode.getParent() instanceof FlowBranch) {
            lastNode = lastNode.getParent();
        }

        // Selecting the last node, or any immediate child of it, returns true.
        if(lastNode == null || lastNode == selected || selected.getParent() == lastNode) {
        	return true;
        }
        
        return false;
    }

    private static boolean notAMapOrAnInvoke(FlowElement selected) {
        boolean isAMap = selected instanceof FlowMap;
        boolean isAnInvoke = selected instanceof FlowInvoke;
        return !(isAMap || isAnInvoke);
    }

    /**
     * Does nothing when the path is absent from the record; otherwise calls dimReduction once per
     * loop ancestor.
     */
    private void reduceArrayPath(NSRecord outputPipeline, String arrayPath, int loopAncestorCount) {
        NSField arrayField = NSRecordWmPathProcessor.get(outputPipeline, arrayPath);
        if (arrayField == null) {
            return;
        }
        for(int i=0; i<loopAncestorCount; i++){
            LoopSignature.dimReduction(outputPipeline, arrayPath);
        }
    }

}
