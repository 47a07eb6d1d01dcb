package com.wm.lang.xml;

import com.wm.lang.xml.resources.WMDocumentExceptionBundle;

/** 
 * NodeIterator is used to scan the document tree. As document tree is
 * traversed, it matches nodes using node criteria. Only if the node
 * matches, does the iterator return it from getNextNode() call.
 * <br>
 * <b>1. Moving window.</b> 
 * <br>This is useful in case the iterator is used on a node in the document, where there
 * are of large number of nodes. The moving window purges the
 * document as it iterates, thus saving memory:
 * <ul>
 * <li> only works on XML, not HTML documents.</li>
 * <li> iterator will purge the document as it goes. Because of this,
 * all references to nodes of document must be dropped while the
 * iterator is in use.</li>
 * <li> iterator must be run on a document node, not individual nodes.</li>
 * </ul>
 * <br><b>Iterator criteria</b>
 * <br>The iterator uses class <code>NodeCriterion</code> as a parameter
 * to define node selection criteria. Iterator traverses the document tree and
 * tests nodes for a match. If more than one criterion is passed in an array,
 * iterator will return nodes that satisfy any of the criteria.
 * @exclude
 */ 
public class NodeIterator
{
    /** the document purged when a moving window is used */
    Document doc;
    /** the top node on which iterator begins traversal*/
    Node top;
    NodeCriterion[] criteria;

    boolean movingWindow;

    /** The result of search is a node that points to either the top or
    * the next match. Once iteration has completed, result is set to
    * null.
    */
    Node result;

    int lastPurgePosition;

    /**
     * Creates a new iterator that can be used to scan the document tree.
     * Iterator will scan the document from the top node supplied in argument,
     * using specified criteria.
     * @param criteria array of <code>NodeCriterion</code> that define
     * if the node matches to return from <code>getNextNode()</code> call.
     * Null means iterator does not perform match, and rather returns
     * any node that is in the subtree. 
     * @param movingWindow If true, iterator uses a moving window. Note
     * that the moving window works only on XML documents, under certain
     * conditions, and may not be available for HTML.
     * @exception WMDocumentException  If there is a problem creating
     * the iterator, this exception will be thrown.
     */
    public NodeIterator(Node top, NodeCriterion[] criteria, boolean movingWindow)
         throws WMDocumentException
    {
        if (top==null)
            throw new WMDocumentException(WMDocumentExceptionBundle.class, 
				WMDocumentExceptionBundle.NODE_REFERENCE_NULL, "");
	
	// Only XML nodes can be iterated, with or without a moving window.
	if (!top.isXML())
            throw new WMDocumentException(WMDocumentExceptionBundle.class, 
				WMDocumentExceptionBundle.NODE_IS_NOT_XML, "");
	
	if (movingWindow) {
	    // there are a few prerequisites for moving window:
	    // 1. must be a document node.
	    if (top.getNodeType()!=Node.DOCUMENT_NODE)
                throw new WMDocumentException(WMDocumentExceptionBundle.class, 
				WMDocumentExceptionBundle.MOVING_WINDOW_NOT_AVAILABLE, "");
	    // 2. must be a document node used with document that uses wm parser.
	    this.doc = (Document)top;
	    // Purging needs a document built by the wm parser. doc is assigned only when a moving
	    // window is used.
	    if (!doc.usesWMParser())
                throw new WMDocumentException(WMDocumentExceptionBundle.class, 
				WMDocumentExceptionBundle.MOVING_WINDOW_NOT_FOR_SAX, "");
	}

	this.top = top;
	this.criteria = criteria;
	this.movingWindow = movingWindow;
	
	// Starting with result equal to top lets the first call descend into top.
	this.result = top;
    }
    
    /**
     * This will return the next match. If there is no match, returns
     * null.
     * @return The next match node or null if there is no match.
     * @exception WMDocumentException If there is a problem finding the node
     * this exception will be thrown.
     */
    public Node getNextNode() throws WMDocumentException
    {
	// Once traversal has finished, result stays null and every later call returns null at once.
	if (result==null)
	    return null;

	Node lastResult = result;

	while (true) {
	
	    // On the first call lastResult is top, so top's children are searched. After a match, the
	    // returned node's subtree is skipped. A node that failed the criteria differs from result
	    // and is descended into.
	    Node next = null;
	
	  
	    // children of the last returned node are skipped;
	    // the top node itself is descended into
	    if (lastResult==result && lastResult!=top)
	        next = null;
	    else
	        next = lastResult.getFirstChild();

	    if (next == null) {
		if (lastResult == top) {
		    result = null;
		    return null;
		}
		next = lastResult.getNextSibling();
	
		if (next == null) {
	
		    // Climb until an ancestor has a next sibling. Reaching top ends the traversal, so
		    // nodes outside top's subtree are not visited.
		    Node current = lastResult;
		    while (true) {
			current = current.getParent();
			if (current == top) {
			    result = null;
			    return null;
			}
			// getNextSibling may process further tokens to find the answer.
			if (current.getNextSibling() != null) {
			    next = current.getNextSibling();
			    break;
			}
		    }
		}
	    }
	    lastResult = next;
                
            // if there are no criteria, all nodes pass
            if (criteria==null)
              break;
            
	    // check for a match     
	    int i=criteria.length;
	    // Criteria are tried from last to first, and the first one satisfied ends the test, so a
	    // single match selects the node. An empty array selects nothing, while null selects
	    // everything.
	    while (--i>=0) {
		boolean satisfied = criteria[i].isSatisfiedBy(next);
		if (satisfied)
		    break;
	    }
                
            // if any criterion matched, break loop
            if (i>=0)
              break;
	}
	
	// The document is purged up to the match only after it is found. Nodes before it may be gone
	// once this returns, so callers must not keep references to them.
	if (movingWindow)
	    doc.purgeUpTo(lastResult);
	return result = lastResult;
    }
 
}
