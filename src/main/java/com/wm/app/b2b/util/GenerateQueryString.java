package com.wm.app.b2b.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.widl.WattException;
import com.wm.lang.xml.Node;
import com.wm.lang.xql.TreeExpression;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

/**
 * Query Service Implementation for generating query string.
 */
public class GenerateQueryString implements ValuesCodable  {

    /**
     * Constants 
     * CORSVC0003 Exception while processing query input
     */    
    public static final int CORSVC0003 = 3;


	/**
	 * These fields match the keys written by getValues and read by setIData/setValues.
	 */
	Object nodeID;
	String queryType;
	String attribute;
	Object node;
	boolean textQuery;
    Values nsDecls;

	/**
     * Following are parameter keys
     */
    static final String KEY_NODE = "node";
    static final String KEY_NODE_ID = "nodeID";
    static final String KEY_QUERY_TYPE = "queryType";
    static final String GQS_ATTRIBUTE = "attribute";
    static final String GQS_NSDECLS = "nsDecls";

    /**
     * GenerateQueryString constructor using IData
	 * @param vals a set of GenerateQueryString inputs
	 */
	private GenerateQueryString(IData vals) {
		setIData(vals);
	}

    /**
     * GenerateQueryString constructor using Values
	 * @param vals a set of GenerateQueryString inputs
	 */
	private GenerateQueryString(Values vals) {
		setValues(vals);
	}

    /**
     * GenerateQueryString constructor using explicit inputs
	 * @param node node of query
	 * @param queryType type of query
	 * @param nodeID identity of context node
     * @param attribute attribute on context node in query
	 * @param textQuery if true returns XML text query
     */
	public GenerateQueryString(Object node, String queryType, Object nodeID, String attribute, boolean textQuery) {
		this.node = node;
		this.queryType = queryType;
		this.nodeID = nodeID;
		this.attribute = attribute;
		this.textQuery = textQuery;
		// This constructor leaves nsDecls null.
		this.nsDecls = null;
	}
    /**
     * GenerateQueryString constructor using explicit inputs
	 * @param node node of query
	 * @param queryType type of query
	 * @param nodeID identity of context node
     * @param attribute attribute on context node in query
	 * @param textQuery if true returns XML text query
	 * @param nsDecls namespace declarations for XML text query
     */
	public GenerateQueryString(Object node, String queryType, Object nodeID, String attribute, boolean textQuery, Values nsDecls) {
		this.node = node;
		this.queryType = queryType;
		this.nodeID = nodeID;
		this.attribute = attribute;
		this.textQuery = textQuery;
		this.nsDecls = nsDecls;
	}

    /**
     * Creates a GenerateQueryString object using the set of inputs
	 * @param vals a set of GenerateQueryString inputs
	 * @return the GenerateQueryString object
	 */
	public static GenerateQueryString create(IData vals) {
		// A null input gives null rather than an object with empty fields.
		if(vals == null)
			return null; // null input can't be mapped back to GenerateQueryString object
		return new GenerateQueryString(vals);
	}

    /**
     * Creates a GenerateQueryString object using the set of inputs
	 * @param vals a set of GenerateQueryString inputs
	 * @return the GenerateQueryString object
	 */
	public static GenerateQueryString create(Values vals) {
		if(vals == null)
			return null; // null input can't be mapped back to GenerateQueryString object
		return new GenerateQueryString(vals);
	}

	/**
	 * Generates the query string.
	 * @return the query string
	 */
	public String execute() throws WattException {
		String ret;
		// For a Node, a String nodeID is parsed as a decimal position: "12" becomes 12. A
		// non-numeric string throws NumberFormatException. Any other combination passes nodeID
		// through unchanged.
		if(node instanceof Node && nodeID instanceof String) {
			ret = TreeExpression.generateQueryString(queryType, node, new Integer((String)nodeID).intValue(), attribute, textQuery, nsDecls);
		}
		else {
			ret = TreeExpression.generateQueryString(queryType, node, nodeID, attribute, textQuery, nsDecls);
		}
		return ret;
	}

	/**
	 * Return the attribute
	 * @return the attribute
	 */
	public String getAttribute() {
		return attribute;
	}

	/**
	 * Return the node
	 * @return the node
	 */
	public Object getNode() {
		return node;
	}
	
	/**
	 * Return the nodeID
	 * @return the nodeID
	 */
	public Object getNodeID() {
		return nodeID;
	}

    /**
	 * Return the namespace declarations
	 * @return the namespace declarations
	 */
	public Values getNsDecls() {
		return nsDecls;
	}

	/**
	 * Return the query type
	 * @return the query type
	 */
	public String getQueryType() {
		return queryType;
	}

    /**
     * Load this object into a set of Values
     * @return the Values
	 */
    public Values getValues() {
		// textQuery is stored as the string "true" or "false" so setIData/setValues can read it
		// back with getString.
		Object[][] pairs = {
			{KEY_NODE,node},
			{KEY_NODE_ID,nodeID},
			{GQS_NSDECLS,nsDecls},
			{KEY_QUERY_TYPE,queryType},
        	{GQS_ATTRIBUTE,attribute},
        	{"textQuery",textQuery? "true" : "false"}
		};
		return new Values(pairs);
    }
     
    /**
     * Loads this object from a set of IData
     * @param vals a set of GenerateQueryString inputs
     */
	public void setIData(IData vals) {
		if(vals == null)
			return;
		IDataCursor id = vals.getCursor();

		nodeID = IDataUtil.get(id, KEY_NODE_ID);
		node = IDataUtil.get(id, KEY_NODE);
		queryType = IDataUtil.getString(id, KEY_QUERY_TYPE);
		nsDecls = QueryDocument.createNsDecls(IDataUtil.get(id, GQS_NSDECLS), "GenerateQueryString");
		attribute = IDataUtil.getString(id, GQS_ATTRIBUTE);

		String nok = IDataUtil.getString(id, "textQuery");
		// textQuery defaults to true. Only a case-insensitive "false" turns it off, so a missing
		// value or "no" leaves it true.
		this.textQuery = !(nok != null && nok.equalsIgnoreCase("false"));

		// The cursor is released only after every key has been read.
		id.destroy();
	}

    /**
     * Loads this object from a set of Values
     * @param vals a set of GenerateQueryString inputs
     */
	public void setValues(Values vals) {
		if(vals == null)
			return;
		// If reading nodeID throws, the error is logged with CORSVC0003 and the method returns.
		// All other fields then keep their prior values, which on a new object means null, and
		// textQuery false.
		try {
		nodeID = vals.get(KEY_NODE_ID);
		} catch(Exception nfe) {
			JournalLogger.log(
				CORSVC0003,
				62,
				nfe.getMessage(),vals.getString(KEY_NODE_ID));
				return;
		}
		node = vals.get(KEY_NODE);
		queryType = vals.getString(KEY_QUERY_TYPE);
		nsDecls = QueryDocument.createNsDecls(vals.get(GQS_NSDECLS), "GenerateQueryString");
		attribute = vals.getString(GQS_ATTRIBUTE);
		String nok = vals.getString("textQuery");
		this.textQuery = !(nok != null && nok.equalsIgnoreCase("false"));
	}
}
