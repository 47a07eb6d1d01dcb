package com.wm.app.b2b.util;

import com.wm.app.b2b.util.resources.ClientExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.JournalLogger;
import com.wm.util.List;
import com.wm.util.LocalizedException;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Generates an XQL query string for each node identity in an XML document tree.
 * The context node of each query is the nearest ancestor whose position is among
 * the identities bound from the pipeline.
 */
public class GenerateQueryStrings implements ValuesCodable  {

   	/**
     * Journal message codes
     */    
    public static final int CORSVC0001 = 1;
	public static final int CORSVC0004 = 4;
	public static final int CORSVC0005 = 5;
	public static final int CORSVC0006 = 6;
	/**
	 * Because DEBUG is true, unrecognised input types for fields and identities are always written
	 * to the debug log.
	 */
	public static final boolean DEBUG = true;

	 Vector fields;
     Values nsDecls;
	 Vector nodeIDs;
	 String attribute;
	 String queryType;
	 boolean textQuery;

     /**
	 * Following are parameter keys
	 */
	public static final String GQS_NODE = "node";
	public static final String GQS_NODEIDS = "identities";
	public static final String GQS_FIELDS = "fields";
	public static final String GQS_NSDECLS = "nsDecls";
	public static final String GQS_ATTRIBUTE = "attribute";
	public static final String GQS_QUERYTYPE = "queryType";
	
	/**
     * GenerateQueryStrings constructor using IData
	 * @param val a set of GenerateQueryStrings inputs
	 */
	private GenerateQueryStrings(IData val) {
		setIData(val);
	}
    /**
     * GenerateQueryStrings constructor using Values
	 * @param val a set of GenerateQueryStrings inputs
	 */
	private GenerateQueryStrings(Values val) {
		setValues(val);
	}

    /**
     * Creates a GenerateQueryStrings object using the set of inputs
	 * @param val a set of GenerateQueryStrings inputs
	 * @return the GenerateQueryStrings object
	 */
	public static GenerateQueryStrings create(IData val) {
		if(val == null)
			return null; // null input can't be mapped back to GenerateQueryStrings object
		
		return new GenerateQueryStrings(val);
	}

    /**
     * Creates a GenerateQueryStrings object using the set of inputs
	 * @param val a set of GenerateQueryStrings inputs
	 * @return the GenerateQueryStrings object
	 */
	public static GenerateQueryStrings create(Values val) {
		if(val == null)
			return null; // null input can't be mapped back to GenerateQueryStrings object
		
		return new GenerateQueryStrings(val);
	}

	/**
	 * A Vector is converted in place: the caller's Vector has each element replaced by a
	 * QueryBindField, and every element must be a Values. Arrays are copied into a new Vector.
	 * null gives null, and any other type is logged and also gives null.
	 */
	static Vector createFields(Object value) {
		Vector fields = null;
		if (value instanceof Vector) {
			fields = (Vector)value;
			int fSize = fields.size();
			for(int i=0; i < fSize; i++) {
				fields.setElementAt(QueryBindField.create((Values)fields.elementAt(i)), i);
			}
			return fields;
		}
		else if (value instanceof Values[]) {
			Values[] v = (Values[])value;
			fields = new Vector();
			for(int i=0; i < v.length; i++) {
				fields.addElement(QueryBindField.create(v[i]));
			}
			return fields;
		}
		else if (value instanceof IData[]) {
			IData[] v = (IData[])value;
			fields = new Vector();
			for(int i=0; i < v.length; i++) {
				fields.addElement(QueryBindField.create(v[i]));
			}
			return fields;
		}
		else if (value != null) {
			if (DEBUG) {
			JournalLogger.logDebug(
				CORSVC0004,
				62,
				value.toString());
			}
		}
		return fields;
	}

	/**
	 * A Vector is kept by reference, an Object[] is copied, and a single String becomes a
	 * one-element list. For null or any other type, nodeIDs keeps its previous value, which is
	 * null on a new object.
	 */
	void createNodeIDs(Object value) {
		if (value instanceof Vector) {
			nodeIDs = (Vector)value;
		}
		else if (value instanceof Object[]) {
			Object[] v = (Object[])value;
			nodeIDs = new Vector<Object>();
			for(int i=0; i < v.length; i++) {
				nodeIDs.addElement(v[i]);
			}
		}
		else if (value instanceof String) {
			String v = (String)value;
			nodeIDs = new Vector<Object>();
			nodeIDs.addElement(v);			 	
		}
		else if (value != null) {
			if (DEBUG) {
				JournalLogger.logDebug(
				CORSVC0005,
				62,
				value.toString());
			}
		}
	}

	/**
	 * Returns one context node per entry of nodeIDs, in the same order. identObject may be a
	 * String, or a String[] whose null entries are skipped; any other non-null type throws. With a
	 * null identObject every entry gets the root node. Otherwise each nodeID must be a numeric
	 * String, or the cast or parseInt throws.
	 */
	private Node[] getCorrectNodes(Node node, Object identObject) throws Exception {
		Vector identities = new Vector();
		if(identObject instanceof String) {
			identities.addElement(identObject);
			JournalLogger.logDebug(9999, 62, "GenerateQueryStrings.getCorrectNodes identities:"+identObject);
		}
		else if (identObject instanceof String[]) {
			String[] identArray = (String[]) identObject;
			for (int iCtr = 0; iCtr < identArray.length; iCtr++) {
				if(identArray[iCtr]!=null) {
					identities.addElement(identArray[iCtr]);
					JournalLogger.logDebug(9999, 62, "GenerateQueryStrings.getCorrectNodes identities["+iCtr+"]:"+ identArray[iCtr]);
				}
			}
		}
		else if (identObject != null) {
			throw new LocalizedException(ClientExceptionBundle.class, ClientExceptionBundle.GEN_QUERY_IDENTITY_UNK_TYPE, "", identObject.toString());
		}
		JournalLogger.logDebug(9999, 62, "GenerateQueryStrings.getCorrectNodes size:'"+nodeIDs.size()+"'");
		Node[] nodes = new Node[nodeIDs.size()];
		Enumeration enumNodeIDs = nodeIDs.elements();
		List nodePath = new List();

		for(int iCtr=0, nSize = nodeIDs.size(); iCtr<nSize; iCtr++) {
			if(identObject != null) {
				String pos = (String)enumNodeIDs.nextElement();
				int nodeId = Integer.parseInt(pos);
				nodePath = new List();
				Node childNode = getNodePath(node, nodeId, nodePath);
				JournalLogger.logDebug(9999, 62, "GenerateQueryStrings.getCorrectNodes got childNode:'"+childNode+"'");

                // nodePath holds the found node first, then its ancestors outward, so the first
                // match is the nearest one. The start node is never added, so it can never be
                // chosen.
                Enumeration parentIndex = nodePath.elements();
				Node parentNode = null;
				boolean found = false;
                while (parentIndex.hasMoreElements()) {
					parentNode = (Node)parentIndex.nextElement();
					Integer iPos = new Integer(parentNode.getPosition());
					// Positions are compared as decimal strings: position 7 matches identity "7"
					// but not "07".
					if(identities.contains(iPos.toString())) {
						found = true;
						break;
					}
				}
				
				// A node with no listed identity on its path fails with its nodeId.
				if(!found)
					throw new ClientException(ClientExceptionBundle.class, ClientExceptionBundle.GEN_QUERY_UNK_NODE_ID, "", nodeId);

				JournalLogger.log(9999, 62, "GenerateQueryStrings.getCorrectNodes found["+iCtr+"] parent:"+parentNode.getPosition());
				nodes[iCtr] = parentNode;
			}
			else {
				nodes[iCtr] = node;
			}
		}
		return nodes;
	}

	/**
	 * Recursively find node with given position, recording the ancestors on the way.
	 * @param node the node to start searching from
	 * @param nodeId position to look for
	 * @param path receives the nodes on the path to the found node
	 * @return the found node or null if no node found with given position
	 */
	public static Node getNodePath(Node node, int nodeId, List path) throws WMDocumentException {
		// Returns null when no node has the given position. Sibling positions are assumed to
		// increase in document order, with each subtree's positions lying below the next
		// sibling's. For siblings at 3, 8 and 15 with nodeId 10, the search skips straight to 8
		// and searches only its subtree.
		Node subTree;
		if(node == null) {
			return null;
		}
		if(node.getPosition() == nodeId) {
			return node;
		}
		Node child = node.getFirstRealChild();
		while (child != null) {
            // Look ahead to check if the siblings position is equal or less,
            // we'll check the one with equal or less position to minimize
            // the number of nodes to traverse.
			Node lookAhead = node.getNextRealSiblingOfChild(child);
            while((lookAhead != null) && (nodeId >= lookAhead.getPosition())) {
                child = lookAhead;
                lookAhead = node.getNextRealSiblingOfChild(lookAhead);
			}
			subTree = getNodePath(child, nodeId, path);
			if (subTree != null) {
                // Nodes are added as the recursion unwinds, so path runs from the found node
                // outward.
                path.addElement(child);
				return subTree;
            }
            child = lookAhead;
		}
		return null;
	}

    /**
     * Generates a query string for each node identity, using the node and
     * the bind fields found in the pipeline.
     *
     * @param pipe The pipeline containing the node and the field values to bind.
     * @return the generated query strings, one per node identity.
     * @throws Exception If a required input is missing or the fields can't be bound.
     */
    public String[] getQueryStrings(IData pipe) 
		throws Exception {
		Values results = new Values();
        Object data = null;

		// Inputs are checked in a fixed order: queryType, then identities, then the pipeline node.
		if (queryType == null) {
			throw new LocalizedException(ClientExceptionBundle.class, ClientExceptionBundle.GEN_QUERY_TYPE_PARAM_NULL, "");
		}

		if (nodeIDs == null) {
			throw new LocalizedException(ClientExceptionBundle.class, ClientExceptionBundle.GEN_QUERY_IDENTITY_PARAM_NULL, "");
		}

        IDataCursor ic = pipe.getCursor();

		data = IDataUtil.get(ic, GQS_NODE);
		if (data == null) {
			// The cursor is released before throwing so it is not left open.
			ic.destroy();
			throw new LocalizedException(ClientExceptionBundle.class, ClientExceptionBundle.GEN_QUERY_NODE_NULL,"");
		}
		// This must be in the pipeline before QueryDocWithIdentity.create reads it. The caller's
		// pipeline keeps this entry afterwards.
		IDataUtil.put(ic,"nsDecls",nsDecls);
		ic.destroy();

		QueryDocWithIdentity bind = QueryDocWithIdentity.create(pipe);
		Node node = null;
		// Only a Node is accepted; other values such as an IData document are rejected, even
		// though bind has already been created.
		if (data instanceof Node) {
			node = (Node) data;
		}
		else {
			throw new LocalizedException(ClientExceptionBundle.class, ClientExceptionBundle.GEN_QUERY_IDATA_NOT_SUP, "");
		}

        //  Bind the fields to node.
		if (bind != null) {
			bind.bindFieldsFromPipe(pipe, results);
		} else {
			JournalLogger.logDebug(
				CORSVC0006,
				62);
			throw new LocalizedException(ClientExceptionBundle.class, ClientExceptionBundle.GEN_QUERY_BIND_FAILED, "");
		}

		List identList = bind.getIdentitiesInOrder();
		// Only the last identity from the bound list is used as context. An empty list gives null,
		// so every query uses the root node.
		Node[] correctNodes = getCorrectNodes(node, identList.size() > 0 ? identList.lastElement() : null);
		
		// queries, nodeIDs and correctNodes line up index by index, because nodeIDs is enumerated
		// in the same order as in getCorrectNodes.
		String[] queries = new String[nodeIDs.size()];
		Enumeration enumNodeIDs = nodeIDs.elements();
		for(int iCtr=0, size = queries.length; iCtr<size; iCtr++) {
			Object nodeID = enumNodeIDs.nextElement();
			GenerateQueryString gqs = new GenerateQueryString(correctNodes[iCtr], queryType, nodeID, attribute, textQuery, nsDecls);
			queries[iCtr] = gqs.execute();
			JournalLogger.logDebug(9999, 62, "GenerateQueryStrings nodeID["+iCtr+"]:"+nodeID+" parentNodeID:"+correctNodes[iCtr].getPosition()+" queryType:" + queryType+" attribute:'" +attribute+"' query:'" +queries[iCtr]+"'");
		}
		return queries;
    }

 	/**
     * Load this object into a set of Values
     * @return the Values
	 */
    public Values getValues()
    {
		// After loading, fields holds QueryBindField objects rather than the input Values.
		Object[][] pairs = {
			{GQS_FIELDS,fields},{GQS_NSDECLS,nsDecls},{GQS_ATTRIBUTE,attribute},
			{GQS_QUERYTYPE,queryType},{GQS_NODEIDS,nodeIDs},{"textQuery",textQuery? "true" : "false"}
		};
		return new Values(pairs);
    }
     
	/**
     * Loads this object from a set of IData
     * @param val a set of GenerateQueryStrings inputs
     */
    public void setIData(IData val)
    {
		if(val == null)
			return;

		IDataCursor id = val.getCursor();

		attribute = IDataUtil.getString(id, GQS_ATTRIBUTE);
		queryType = IDataUtil.getString(id, GQS_QUERYTYPE);
		fields = createFields(IDataUtil.get(id,GQS_FIELDS));
		createNodeIDs(IDataUtil.get(id, GQS_NODEIDS));
		nsDecls = QueryDocument.createNsDecls(IDataUtil.get(id,GQS_NSDECLS), "GenerateQueryStrings");

		String nok = IDataUtil.getString(id, "textQuery");
		// Same rule as GenerateQueryString: only a case-insensitive "false" disables textQuery.
		this.textQuery = !(nok != null && nok.equalsIgnoreCase("false"));

		id.destroy();
    }

    /**
     * Loads this object from a set of Values
     * @param val a set of GenerateQueryStrings inputs
     */
    public void setValues(Values val)
    {
		if(val == null)
			return;
		attribute = val.getString(GQS_ATTRIBUTE);
		queryType = val.getString(GQS_QUERYTYPE);
		fields = createFields(val.get(GQS_FIELDS));
		createNodeIDs(val.get(GQS_NODEIDS));
		nsDecls = QueryDocument.createNsDecls(val.get(GQS_NSDECLS), "GenerateQueryStrings");

		String nok = val.getString("textQuery");
		this.textQuery = !(nok != null && nok.equalsIgnoreCase("false"));
	}
}
