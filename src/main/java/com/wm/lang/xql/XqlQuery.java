/*
 * Compiles a trimmed XQL expression once into a ParsedQuery and evaluates it against an XML Node
 * tree or an IData tree, turning the resulting ResultSet into whatever shape the caller asks for:
 * strings, nodes, IData or raw objects, singly or as arrays. Every getter reruns getResults, which
 * builds a fresh object model and QueryContext (kept in cx), then stores in bestResultType a type
 * name chosen from the result count and result type. The WithIdentities getters also store result
 * positions in identities, so getBestResultType and getIdentities describe only the most recent
 * call. getSubstitution yields a new query when variable substitution changes the text, and main
 * drives console batch tests that parse queries or run them against an XML file, directly or
 * wrapped in IData.
 */
package com.wm.lang.xql;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.flow.WattEvaluationException;
import com.wm.lang.flow.WattExpressionException;
import com.wm.lang.widl.WattException;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;
import com.wm.lang.xql.resources.XqlExceptionBundle;
import com.wm.util.EncUtil;
import com.wm.util.Name;
import com.wm.util.Values;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * As a TreeExpression, an instance can be returned by getSubstitution itself or replaced by a
 * freshly parsed copy.
 */
public class XqlQuery extends TreeExpression {

    /**
     * Literal text that the string getters return for boolean results.
     */
    static final String STRING_TRUE  = "true";
    static final String STRING_FALSE = "false";

    private static final boolean DEBUG       = false;

    /**
     * Trimmed query text; the main constructor rejects null and blank input, so every instance
     * holds a non-empty string here.
     */
    String  expression;
    /**
     * Computed once from the trimmed text so that getSubstitution can return this without scanning
     * for variables.
     */
    boolean hasVariables;

    /**
     * Compiled query; its getResultType decides which conversions each getter allows.
     */
    ParsedQuery parse;

    /**
     * Holds either one position as a String or a String[] of positions, written only by the
     * WithIdentities getters and read back by getIdentities.
     */
    Object identities;
    /**
     * Type name recorded by the last getter that saw results; stays null until the first non-empty
     * evaluation and is left unchanged by calls that find no results.
     */
    String bestResultType;
    /**
     * Context of the latest getResults call; node and attribute text is read through its model, so
     * it must be used only after getResults within the same getter.
     */
    QueryContext cx;

    /**
     * The node's text is taken as the query, and the node's own position in its tree plays no
     * part.
     */
    public XqlQuery(Node node, Values namespaceHash) throws WattException, WMDocumentException 
	{
		this (node.getText(),namespaceHash);
	}

    /**
     * Any object's toString text becomes the query, so the argument must render to the expression
     * itself.
     */
    public XqlQuery(Object node, Values namespaceHash) throws WattException, WMDocumentException 
	{
		this (node.toString(), namespaceHash);
	}
	
	/**
	 * Validates, trims and compiles in one step, so syntax errors in the expression surface from
	 * this constructor and not from the getters.
	 */
	public XqlQuery(String expression, Values namespaceHash) throws WattException 	
	{
		if (expression == null) {
			throw new WattExpressionException(XqlExceptionBundle.class, 
				XqlExceptionBundle.MSG_EMPTY_EXPRESSION, ""); 
		}
		
		// Trimming happens before the length check, so input such as three spaces counts as empty;
		// "  /a/b  " is stored as "/a/b".
		expression = expression.trim();
		
		if (expression.length() == 0){
			throw new WattExpressionException(XqlExceptionBundle.class, 
				XqlExceptionBundle.MSG_EMPTY_EXPRESSION, ""); 
		}
		
		// The variable check runs on the trimmed text, the same string that getSubstitution later
		// expands.
		hasVariables  = VariableUtils.hasVariables(expression);
	    this.expression = expression;
		// The namespace table is consumed only here, at parse time; later evaluations reuse the
		// compiled form.
		parse = new ParsedQuery ("XQL", expression, namespaceHash);
	}

    /**
     * Reports the shape chosen by whichever getter ran last on this instance.
     */
    public String getBestResultType() {
        return bestResultType;
    }

    /**
     * Runs the query once to learn the result count, then calls the matching WithIdentities
     * getter, which runs the query again and sets identities and bestResultType. Returns null when
     * nothing matched, leaving both fields as they were.
     */
    public Object getBestResultsWithIdentities(Object tree)
        throws WattException {
        try {
            Object bestResults = null;
            ResultSet results = getResults(tree);
            int arraySize = results.getSize();

            if (arraySize > 0) {        
                switch (parse.getResultType())
                { 
                    case TypedValue.TYPE_BOOLEAN:
                    case TypedValue.TYPE_INTEGER:
                    case TypedValue.TYPE_FLOAT:
                    case TypedValue.TYPE_STRING:
                    case TypedValue.TYPE_ATTRIBUTE: {
                        // Scalar results become a String[] when more than one matched or when the
                        // single value is itself a String[]; for example, 3 matches give
                        // "String[]" and 1 plain match gives "String".
                        if ( (arraySize > 1) || 
                             (results.getValue(0) instanceof String[]) ) {
                            bestResults = getStringArrayWithIdentities(tree);
                            bestResultType = "String[]";
                        }
                        else {
                            bestResults = getStringWithIdentities(tree);
                            bestResultType = "String";
                        }
                        break;
                    }
                    case TypedValue.TYPE_NODE: {
                        // On an XML tree, node results are returned as Node objects, labelled
                        // "Object" or "Object[]".
                        if (tree instanceof com.wm.lang.xml.Node) {
                            if (arraySize > 1) {
                                bestResults = getNodeArrayWithIdentities(tree);
                                bestResultType = "Object[]";
                            }
                            else {
                                bestResults = getNodeWithIdentities(tree);
                                bestResultType = "Object";
                            }
                        }
                        else {
                            // try IData, then String, then Object
                            if ( (arraySize > 1) || 
                                 (results.getValue(0) instanceof IData[]) ) {
                                // On an IData tree the shape is tried in order IData, String,
                                // Object; each attempt re-evaluates the query, and only a
                                // WattEvaluationException moves on to the next shape.
                                try {
                                    bestResults = getIDataArrayWithIdentities(tree);
                                    bestResultType = "IData[]";
                                }
                                catch (WattEvaluationException ee) {
                                    try {
                                        bestResults = getStringArrayWithIdentities(tree);
                                        bestResultType = "String[]";
                                    }
                                    catch (WattEvaluationException eee) {
                                        // Last resort of the chain, with no further catch around
                                        // it.
                                        bestResults = getObjectArrayWithIdentities(tree);
                                        bestResultType = "Object[]";
                                    }
                                }
                            }
                            else {
                                try {
                                    bestResults = getIDataWithIdentities(tree);
                                    bestResultType = "IData";
                                }
                                catch (WattEvaluationException ee) {
                                    try {
                                        bestResults = getStringWithIdentities(tree);
                                        bestResultType = "String";
                                    }
                                    catch (WattEvaluationException eee) {
                                        bestResults = getObjectWithIdentities(tree);
                                        bestResultType = "Object";
                                    }
                                }
                            }

                        }

                        break;
                    }
                    default:
                        throw new WattEvaluationException( XqlExceptionBundle.class, 
                            XqlExceptionBundle.XQ_UNKOWN_TYPE, ""); 
                }
            }

            return bestResults;
        }
        catch(WMDocumentException e) {
            // Document errors are rethrown as evaluation errors carrying only the original
            // exception's toString text; every getter below uses the same wrapping.
            throw new WattEvaluationException( e.toString());
        }
    }
    public String getExpression() {
		return expression;
	}
    /**
     * Returns the first result as IData, or null when nothing matched, and requires a node-typed
     * query. A first value that is an IData[] is unwrapped to its first element.
     */
    public IData getIData(Object tree) throws WattException {
        try {
            ResultSet results = getResults(tree);
            int arraySize = results.getSize();
            if (arraySize > 0) {

                if (parse.getResultType() != TypedValue.TYPE_NODE) {
                    throw new WattEvaluationException(XqlExceptionBundle.class, XqlExceptionBundle.XQ_IDATA_NO_NODE, "", expression );
                }
                else {
                    Object obj = results.getValue(0);
                    if (arraySize > 1) {
                        bestResultType = "IData[]";
                    }
                    else {
                        bestResultType = "IData";
                    }

                    // A single result holding an IData[] still marks the type "IData[]" and
                    // returns element 0, so the label can say array while the return is one
                    // object.
                    if (obj instanceof IData[]) {
                        bestResultType = "IData[]";
                        obj=((IData[])obj)[0];
                    }

                    if (!(obj instanceof IData)) {
                        throw new WattEvaluationException(XqlExceptionBundle.class, XqlExceptionBundle.XQ_NO_IDATA_INSTANCE, ""); 
                    }
                    return (IData)obj;
                }
            } else
                return null; // Return null if the result set are empty
        }
        catch(WMDocumentException e) {
            throw new WattEvaluationException( e.toString());
        }
    }

    /**
     * Unlike getIData, every result must be an IData instance itself; an IData[] value is
     * rejected, not unwrapped. Returns null when nothing matched.
     */
    public IData[] getIDataArray(Object tree) throws WattException {
        try {
            IData[] dataArray = null;
            ResultSet results = getResults(tree);
            int arraySize = results.getSize();
            if (arraySize > 0) {
                if (parse.getResultType() != TypedValue.TYPE_NODE) {
                    throw new WattEvaluationException(XqlExceptionBundle.class, XqlExceptionBundle.XQ_IDATAARRAY_NO_NODE, "", expression);
                }
                else{
                    if (arraySize > 1) {
                        bestResultType = "IData[]";
                    }
                    else {
                        bestResultType = "IData";
                    }
                    // The output array mirrors the result set one to one, so index i here is
                    // result i.
                    dataArray = new IData[arraySize];
                    for (int i = 0; i < arraySize; i++) {
                        Object obj = results.getValue(i);
                        if (!(obj instanceof IData)) {
                            throw new WattEvaluationException(XqlExceptionBundle.class, XqlExceptionBundle.XQ_ONLY_IDATA, "", expression); 
                        }
                        dataArray[i] = (IData)obj;
                    }
                }
            }
            return dataArray;
        }
        catch(WMDocumentException e) {
            throw new WattEvaluationException( e.toString());
        }
    }

    /**
     * Same conversion as getIDataArray, plus a parallel array of result positions stored in
     * identities.
     */
    public IData[] getIDataArrayWithIdentities(Object tree)
        throws WattException {
        try {
            IData[] dataArray = null;
            ResultSet results = getResults(tree);
            int arraySize = results.getSize();
            if (arraySize > 0) {
                if (parse.getResultType() != TypedValue.TYPE_NODE){
                    throw new WattEvaluationException(XqlExceptionBundle.class, XqlExceptionBundle.XQ_NODEARRAY_IDEN_NO_NODE, "", expression); 
                }
                else {
                    if (arraySize > 1) {
                        bestResultType = "IData[]";
                    }
                    else {
                        bestResultType = "IData";
                    }
                    dataArray = new IData[arraySize];
                    for (int i = 0; i < arraySize; i++) {
                        Object obj = results.getValue(i);
                        if (!(obj instanceof IData)) {
                            throw new WattEvaluationException( XqlExceptionBundle.class, XqlExceptionBundle.XQ_ONLY_IDATA, "", expression); 
                        }
                        dataArray[i] = (IData)obj;
                    }
                }
            }
            // Positions come from ResultSet.getPosition and are kept as decimal strings in result
            // order; with no matches this is an empty array while the returned array is null.
            String posArray[] = new String[arraySize];
            for (int i=0; i<arraySize; i++) {
                posArray[i] = new String(Integer.toString(results.getPosition(i)));
            }
            identities = (Object)posArray;
            return dataArray;
        }
        catch (WMDocumentException e) {
            throw new WattEvaluationException( e.toString());
        }
    }

    /**
     * Returns the first result as IData, unwrapping an IData[] to its first element; any other
     * value type gives null instead of an exception.
     */
    public IData getIDataWithIdentities(Object tree)
      throws WattException {
        try {
            IData  node=null;
            ResultSet results = getResults(tree);
            int arraySize = results.getSize();
            if (arraySize > 0) {
                if (parse.getResultType() != TypedValue.TYPE_NODE){
                    throw new WattEvaluationException(XqlExceptionBundle.class, XqlExceptionBundle.XQ_NODE_IDEN_NO_NODE, "", expression); 
                }
                else {
                    if (arraySize > 1) {
                        bestResultType = "IData[]";
                    }
                    else {
                        bestResultType = "IData";
                    }
                    Object tmp = results.getValue(0);
                    if (tmp != null) {
                        if (tmp instanceof IData[])
                            node = ((IData[])tmp)[0];
                        else if (tmp instanceof IData)
                            node = (IData)tmp;
                    }
                }
            }
            // Only the first result's position is recorded, as a single String, not an array.
            String posArray = new String(Integer.toString(results.getPosition(0)));
            identities = (Object)posArray;

            return node;
        }
        catch(WMDocumentException e) {
            throw new WattEvaluationException( e.toString());
        }
    }

    /**
     * Yields a String or String[] depending on which WithIdentities getter ran last, so callers
     * must check the type.
     */
    public Object getIdentities() {
        return identities;
    }

    /**
     * Needs both a node-typed query and a Node tree. The first result is returned as is when it
     * reports isXML, otherwise its reference node is returned.
     */
    public Node getNode(Object tree) throws WattException {
        try {
            Node  node = null;
            ResultSet results = getResults(tree);
            int arraySize = results.getSize();
            if (arraySize > 0) {
                if (parse.getResultType() != TypedValue.TYPE_NODE){
                    throw new WattEvaluationException( XqlExceptionBundle.class, XqlExceptionBundle.XQ_NODE_NO_NODE, "", expression);
                }
                else if (!(tree instanceof Node)) {
                    throw new WattEvaluationException( XqlExceptionBundle.class, XqlExceptionBundle.XQ_NODE_TREE, "", expression);
                }
                else {
                    if (arraySize > 1) {
                        bestResultType = "Object[]";
                    }
                    else {
                        bestResultType = "Object";
                    }
                    // The cast relies on node results from a Node tree being Node instances.
                    Node tmp = (Node)results.getValue(0);
                    if (tmp != null){
                        if (tmp.isXML()) {
                             node = tmp;
                        }
                        else {
                             node = tmp.getReferenceNode();
                        }
                    }
                }
            }
            return node;
        }
        catch(WMDocumentException e) {
            throw new WattEvaluationException( e.toString());
        }
    }

    /**
     * Returns every node result. Whether results are mapped to reference nodes is decided once
     * from the tree's isXML flag, not per result as in getNode.
     */
    public Node[] getNodeArray(Object tree) throws WattException {
        try {
            Node[] nodeArray = null;
            ResultSet results = getResults(tree);
            int arraySize = results.getSize();
            if (arraySize > 0) {
                if (parse.getResultType() != TypedValue.TYPE_NODE){
                    throw new WattEvaluationException( XqlExceptionBundle.class, XqlExceptionBundle.XQ_NODEARRAY_NO_NODE,"",expression); 
                }
                else if (!(tree instanceof Node)) {
                    throw new WattEvaluationException(XqlExceptionBundle.class, XqlExceptionBundle.XQ_NODE_TREE, "", expression);
                }
                else {
                    if (arraySize > 1) {
                        bestResultType = "Object[]";
                    }
                    else {
                        bestResultType = "Object";
                    }
                    nodeArray = new Node[arraySize];
                    // With an XML tree, results are copied unchanged, nulls included; otherwise
                    // each non-null result becomes its reference node and nulls stay null.
                    boolean isXML = ((Node)tree).isXML();
                    for (int i=0; i < arraySize; i++) {
                        Node tmp = (Node)results.getValue(i);
    
                        if(isXML) {
                            nodeArray[i] = tmp; 
                        }
                        else {
                            if (tmp != null) {
                                nodeArray[i] = tmp.getReferenceNode();
                            }
                        }
    
                    }
                }
            }

            return nodeArray;

        }
        catch (WMDocumentException e) {
            throw new WattEvaluationException( e.toString());
        }
    }

    /**
     * Same mapping as getNodeArray, with positions stored in identities.
     */
    public Node[] getNodeArrayWithIdentities(Object tree) 
        throws WattException {
        try {
            Node[] nodeArray = null;
            ResultSet results = getResults(tree);
            int arraySize = results.getSize();
            if (arraySize > 0) {
                if (parse.getResultType() != TypedValue.TYPE_NODE){
                    throw new WattEvaluationException( XqlExceptionBundle.class, XqlExceptionBundle.XQ_NODEARRAY_IDEN_NO_NODE, "", expression); 
                }
                else if (!(tree instanceof Node)) {
                    throw new WattEvaluationException( XqlExceptionBundle.class, XqlExceptionBundle.XQ_NODE_TREE, "", expression); 
                }
                else {
                    if (arraySize > 1) {
                        bestResultType = "Object[]";
                    }
                    else {
                        bestResultType = "Object";
                    }
                    nodeArray = new Node[arraySize];
                    boolean isXML = ((Node)tree).isXML();
    
                    for (int i=0; i < arraySize; i++) {
                        Node tmp = (Node)results.getValue(i); 
    
                        if(isXML) {
                            nodeArray[i] = tmp;
                        }
                        else {
                            if (tmp != null) {
                                nodeArray[i] = tmp.getReferenceNode();
                            }
                        }
    
    
                    }
                }
            }
            // These positions come from each returned node's own getPosition, after any
            // reference-node mapping, not from the ResultSet; a null node leaves a null entry.
            String posArray[] = new String[arraySize];
            for (int i=0; i<arraySize; i++) {
               if (nodeArray[i] != null)
                   posArray[i] = new String(Integer.toString(nodeArray[i].getPosition()));
            }
            identities = (Object)posArray;
    
            return nodeArray;
        }
        catch (WMDocumentException e) {
            throw new WattEvaluationException( e.toString());
        }
    }

    /**
     * Single-node form of getNodeArrayWithIdentities, using the per-node isXML test of getNode and
     * the first result's ResultSet position.
     */
    public Node getNodeWithIdentities(Object tree)
        throws WattException {
        try {
            Node node = null;
            ResultSet results = getResults(tree);
            int arraySize = results.getSize();
            if (arraySize > 0) {
                if (parse.getResultType() != TypedValue.TYPE_NODE){
                    throw new WattEvaluationException( XqlExceptionBundle.class, XqlExceptionBundle.XQ_NODE_IDEN_NO_NODE,"",expression); 
                }
                else if (!(tree instanceof Node)) {
                     throw new WattEvaluationException( XqlExceptionBundle.class, XqlExceptionBundle.XQ_NODE_TREE, "", expression); 
                }
                else {
                    if (arraySize > 1) {
                        bestResultType = "Object[]";
                    }
                    else {
                        bestResultType = "Object";
                    }
                    Node tmp = (Node)results.getValue(0);

                    if (tmp != null) {
                        if (tmp.isXML())
                            node = tmp;
                        else
                            node = tmp.getReferenceNode();
                    }
                    
                }
            }

            String posArray = new String(Integer.toString(results.getPosition(0)));
            identities = (Object)posArray;
            return node;
        }
        catch(WMDocumentException e) {
            throw new WattEvaluationException( e.toString());
        }
    }

    /**
     * Performs no type check and returns the first raw result value, or null when nothing matched.
     */
    public java.lang.Object getObject(Object tree) throws WattException {
        try {
            ResultSet results = getResults(tree);
            int arraySize = results.getSize();
            if (arraySize > 0) {
                if (arraySize > 1) {
                    bestResultType = "Object[]";
                }
                else {
                    bestResultType = "Object";
                }
                return results.getValue(0);
            } else
                return null; // Return null if the result set are empty
        }
        catch(WMDocumentException e) {
            throw new WattEvaluationException( e.toString());
        }
    }

    /**
     * Copies every raw value in result order; null when nothing matched.
     */
    public Object[] getObjectArray(Object tree) throws WattException {
        try {
            Object[] objArray = null;
            ResultSet results = getResults(tree);

            int arraySize = results.getSize();

            if (arraySize > 0) {
                if (arraySize > 1) {
                    bestResultType = "Object[]";
                }
                else {
                    bestResultType = "Object";
                }
                objArray = new Object[arraySize];
                for(int i=0; i<arraySize; i++)
                    objArray[i] = results.getValue(i);
            }
            return objArray;
        }
        catch(WMDocumentException e) {
            throw new WattEvaluationException( e.toString());
        }
    }

    /**
     * Raw values plus their ResultSet positions; with no matches, identities becomes an empty
     * array and null is returned.
     */
    public Object[] getObjectArrayWithIdentities(Object tree) 
        throws WattException {
        try {
            Object[] objArray = null;
            ResultSet results = getResults(tree);
            int arraySize = results.getSize();

            if (arraySize > 0) {
                if (arraySize > 1) {
                    bestResultType = "Object[]";
                }
                else {
                    bestResultType = "Object";
                }

                objArray = new Object[arraySize];
    
                for (int i = 0; i < arraySize; i++)
                      objArray[i] = results.getValue(i);
            }
            String posArray[] = new String[arraySize];
            for (int i=0; i<arraySize; i++) {
               posArray[i] = new String(Integer.toString(results.getPosition(i)));
            }
            identities = (Object)posArray;
            return objArray;
        }
        catch (WMDocumentException e) {
            throw new WattEvaluationException( e.toString());
        }
    }

    /**
     * When nothing matched, returns null and leaves identities holding whatever an earlier call
     * stored.
     */
    public Object getObjectWithIdentities(Object tree)
        throws WattException {
        try {
            ResultSet results = getResults(tree);
            int arraySize = results.getSize();
            if (arraySize > 0) {        
                if (arraySize > 1) {
                    bestResultType = "Object[]";
                }
                else {
                    bestResultType = "Object";
                }
                String posArray = new String(Integer.toString(results.getPosition(0)));
                identities = (Object)posArray;
                return results.getValue(0);
            } else
                return null; // Return null if the result set are empty
    
        }
        catch(WMDocumentException e) {
            throw new WattEvaluationException( e.toString());
        }
    }

    /**
     * Taken from the compiled query, so it is available before any evaluation; the test drivers
     * use it to choose a getter.
     */
    public int getResultType () {
        return(parse.getResultType());
    }

    /**
     * Picks the object model from the tree's type, wraps the whole tree as a one-element context
     * set at position 0 and evaluates the compiled query from a reference to that entry.
     */
    ResultSet getResults (Object tree) throws WattException, WMDocumentException
    {
		try{
			Object target = tree;
			ObjectModel model = null;
			// A Node is tested before IData, so an object that is both is queried through the
			// element model.
			if (tree instanceof Node)
			{
				model = ElementModel.getObjectModel ((Node) tree);
			}
			else if (tree instanceof IData)
			{
				model = IDataModel.getObjectModel ((IData) tree);
			}
			else
			{
				// Trees other than Node or IData are refused before any evaluation.
				throw new WattEvaluationException(XqlExceptionBundle.class, XqlExceptionBundle.MSG_TREE_UNSUPPORTED, "" );
			}
			// Replaces the previous context on every call; the string getters depend on this model
			// for text extraction.
			cx = new QueryContext (model, parse, target);
			ResultSet querySet = new ResultSet();
			// The starting context holds the tree itself at position 0, which the reference node
			// below points at.
			querySet.addValue (target, 0);
			return (parse.getResults(cx, new ReferenceNode (querySet, 0)));
		}
		catch(WMDocumentException e) {
				throw new WattEvaluationException( e.toString());
			}
    }


    /**
     * Converts the first result to text by result type: booleans to "true" or "false", numbers via
     * toString, strings as they are, and nodes and attributes through the current model. A null
     * boolean, node or attribute value gives null, as does an empty result.
     */
    public String getString(Object tree) throws WattException
    {
        try {
			String string = null;
			ResultSet results = getResults(tree);
			int arraySize = results.getSize();
			String[] sArray;
			if (results.getSize() > 0)
			{
	    		// Node results are labelled "Object" or "Object[]" even though text is returned;
	    		// for example, a node query matching 2 nodes records "Object[]" and returns the
	    		// first node's text.
	    		int type = parse.getResultType();
				if (type == TypedValue.TYPE_NODE){
					if (arraySize > 1) {
						bestResultType = "Object[]";
					}
					else {
						bestResultType = "Object";
					}
				}
	    		else{
					if (arraySize > 1) {
						bestResultType = "String[]";
					}
					else {
						bestResultType = "String";
					}
				}
	    		Object value = results.getValue(0);
	    		switch (type)
				{
					case TypedValue.TYPE_BOOLEAN:
						if (value != null)
						{
							if (((Boolean) value).booleanValue())
								string = STRING_TRUE;
							else
								string = STRING_FALSE;
						}
						break;
					case TypedValue.TYPE_INTEGER:
							string = ((Integer)value).toString();
						break;
								
					case TypedValue.TYPE_FLOAT:
							string = ((Float)value).toString();
						break;
								
					case TypedValue.TYPE_STRING:
							string = (String) value;
						break;
	    
					case TypedValue.TYPE_NODE:
						if (value != null) {
							string = cx.getModel().getNodeText (value);
						}
						break;
					case TypedValue.TYPE_ATTRIBUTE:
						if (value != null){
							string = cx.getModel().getAttributeText (value);
						}
						break;
					default:
						// The error carries the expression and the numeric result type as message
						// arguments.
						sArray = new String[] {expression,Integer.toString(getResultType())} ;
						throw new WattEvaluationException(XqlExceptionBundle.class, XqlExceptionBundle.XQ_STRING_NO_STRING, "", sArray ); 
				}
			}
			return string;
		}
		catch(WMDocumentException ex) {
			throw new WattEvaluationException(ex.toString());
		}	 
    }

 
    /**
     * Converts every result with the same type rules as getString, returning null when nothing
     * matched.
     */
    public String[] getStringArray(Object tree) throws WattException {
        try {
            String[] stringArray = null;
            ResultSet results = getResults(tree);
            
            int arraySize = results.getSize();
            int type;
            if (arraySize> 0) {
                // Allocated before the switch, so an entry whose value is null stays null; integer
                // results 1, null, 7 give {"1", null, "7"}.
                stringArray = new String[arraySize];
                type = parse.getResultType();
                if (type == TypedValue.TYPE_NODE){
                    if (arraySize > 1) {
                        bestResultType = "Object[]";
                    }
                    else {
                        bestResultType = "Object";
                    }
                }
                else{
                    if (arraySize > 1) {
                        bestResultType = "String[]";
                    }
                    else {
                        bestResultType = "String";
                    }
                }

                switch (type)
                {
                    case TypedValue.TYPE_BOOLEAN:
					{
                        Object tmpObj;
                        for (int i=0; i< arraySize; i++)
                            {
                             tmpObj=results.getValue(i);
                             if (tmpObj != null)
                                 if (((Boolean) tmpObj).booleanValue())
                                         stringArray[i] = STRING_TRUE;
                                 else
                                         stringArray[i] = STRING_FALSE;
                            }
						break;
					}
                    case TypedValue.TYPE_INTEGER:
					{
                        Object tmpObj;
                        for (int i=0; i< arraySize; i++)
                            {
                                tmpObj = results.getValue(i);
                                if (tmpObj != null)
                                    stringArray[i] = ((Integer)tmpObj).toString();
                            }
						break;
					}
                    case TypedValue.TYPE_FLOAT:
					{
                        Object tmpObj;
                        for (int i=0; i< arraySize; i++)
                            {
                                tmpObj = results.getValue(i);
                                if (tmpObj != null)
                                    stringArray[i] = ((Float)tmpObj).toString();
                            }
						break;
					}
                    // String results are cast without a null check, so a null value simply yields
                    // a null entry.
                    case TypedValue.TYPE_STRING:
					{
                        for (int i=0; i< arraySize; i++)
                            {
                                stringArray[i] = (String)results.getValue(i);
                            }
						break;
					}
                    case TypedValue.TYPE_NODE:
					{
                        Object tmpObj;
                        for (int i=0; i< arraySize; i++)
                            {
                                tmpObj = results.getValue(i);
                                if (tmpObj != null)
                                    stringArray[i] = cx.getModel().getNodeText(tmpObj);
                            }
						break;
					}
                    case TypedValue.TYPE_ATTRIBUTE:
					{
						Object tmpObj;
						for (int i=0; i< arraySize; i++)
						{
							tmpObj = results.getValue(i);
							if (tmpObj != null)
								stringArray[i] = cx.getModel().getAttributeText(tmpObj);
						}
						break;
					}
                    default:
						throw new WattEvaluationException( XqlExceptionBundle.class, XqlExceptionBundle.XQ_UNKOWN_TYPE, ""); 
                }

            }
            return stringArray;
        }
        catch(WMDocumentException e) {
            throw new WattEvaluationException( e.toString());
        }


    }


    /**
     * Same per-element conversion as getStringArray, plus ResultSet positions in identities; with
     * no matches it returns null and stores an empty position array.
     */
    public String[] getStringArrayWithIdentities(Object tree) 
        throws WattException {
        try {
			String[] stringArray = null;
			ResultSet results = getResults(tree);

			int arraySize = results.getSize();
			int type;
			if (arraySize> 0) {
				stringArray = new String[arraySize];
				type = parse.getResultType();
				if (type == TypedValue.TYPE_NODE){
					if (arraySize > 1) {
						bestResultType = "Object[]";
					}
					else {
						bestResultType = "Object";
					}
				}
				else{
					if (arraySize > 1) {
						bestResultType = "String[]";
					}
					else {
						bestResultType = "String";
					}
				}
				switch (type)
				{
					case TypedValue.TYPE_BOOLEAN:
					{
						Object tmpObj;
						for (int i=0; i< arraySize; i++)
							{
								tmpObj = results.getValue(i);
								if (tmpObj != null)
									if (((Boolean) results.getValue(i)).booleanValue())
											stringArray[i] = STRING_TRUE;
									else
											stringArray[i] = STRING_FALSE;
							}
						break;
					}
					case TypedValue.TYPE_INTEGER:
					{
						Object tmpObj;
						for (int i=0; i< arraySize; i++)
							{
								tmpObj = results.getValue(i);
								if (tmpObj != null)
									stringArray[i] = ((Integer)tmpObj).toString();
							}
						break;
					}
					case TypedValue.TYPE_FLOAT:
					{
						Object tmpObj;
						for (int i=0; i< arraySize; i++)
							{
								tmpObj = results.getValue(i);
								if (tmpObj != null)
									stringArray[i] = ((Float)tmpObj).toString();
							}
						break;
					}
					case TypedValue.TYPE_STRING:
					{
						for (int i=0; i< arraySize; i++)
							{
								stringArray[i] = (String)results.getValue(i);
							}
						break;
					}
					case TypedValue.TYPE_NODE:
					{
						Object tmpObj;
						for (int i=0; i< arraySize; i++)
							{
								tmpObj = results.getValue(i);
								if (tmpObj != null)
									stringArray[i] = cx.getModel().getNodeText(tmpObj);
							}
						break;
					}
					case TypedValue.TYPE_ATTRIBUTE:
					{
						Object tmpObj;
						for (int i=0; i< arraySize; i++)
						{
							tmpObj = results.getValue(i);
							if (tmpObj != null)
								stringArray[i] = cx.getModel().getAttributeText(tmpObj);
						}
						break;
					}
					default:
						throw new WattEvaluationException( XqlExceptionBundle.class, XqlExceptionBundle.XQ_UNKOWN_TYPE, ""); 
				}

			}
			// Positions are filled for every result regardless of result type, parallel to the
			// returned strings.
			String posArray[] = new String[arraySize];
			for (int i=0; i<arraySize; i++) {
				posArray[i] = new String(Integer.toString(results.getPosition(i)));
            }
            identities = (Object)posArray;
    
            return stringArray;
        }
        catch(WMDocumentException e) {
            throw new WattEvaluationException( e.toString());
        }

    }

    /**
     * Single-value form of getStringArrayWithIdentities, converting like getString and recording
     * the first result's position.
     */
    public String getStringWithIdentities(Object tree)
                                    throws WattException {
			
        try {

			String string = null;
			ResultSet results = getResults(tree);
			int arraySize = results.getSize();
			String[] sArray;
			if (arraySize > 0)
			{
	    		int type = parse.getResultType();
				if (type == TypedValue.TYPE_NODE){
					if (arraySize > 1) {
						bestResultType = "Object[]";
					}
					else {
						bestResultType = "Object";
					}
				}
	    		else{
					if (arraySize > 1) {
						bestResultType = "String[]";
					}
					else {
						bestResultType = "String";
					}
				}
	    		Object value = results.getValue(0);
	    		switch (type)
				{
					case TypedValue.TYPE_BOOLEAN:
						if (value != null)
						{
							if (((Boolean) value).booleanValue())
								string = STRING_TRUE;
							else
								string = STRING_FALSE;
						}
						break;
					case TypedValue.TYPE_INTEGER:
							string = ((Integer)value).toString();
						break;
								
					case TypedValue.TYPE_FLOAT:
							string = ((Float)value).toString();
						break;
								
					case TypedValue.TYPE_STRING:
							string = (String) value;
						break;
	    
					case TypedValue.TYPE_NODE:
						if (value != null) {
							string = cx.getModel().getNodeText (value);
						}
						break;
					case TypedValue.TYPE_ATTRIBUTE:
						if (value != null){
							string = cx.getModel().getAttributeText (value);
						}
						break;
					default:
						sArray = new String[] {expression, Integer.toString(getResultType())} ;
						throw new WattEvaluationException(XqlExceptionBundle.class, XqlExceptionBundle.XQ_STRING_IDEN_NO_STRING, "", sArray ); 
				}
			}
            // Stores the first result's position as a single String.
            String posArray = new String(Integer.toString(results.getPosition(0)));
            identities = (Object)posArray;
            return string;
        }
        catch(WMDocumentException e) {
            throw new WattEvaluationException( e.toString());
        }

    }


    /**
     * Returns this when the text has no variables or when substitution hands back the same String
     * object; the test is reference identity, so an equal but new string still produces a newly
     * parsed query using the namespace table given here.
     */
    public TreeExpression getSubstitution (Values variables, Values namespaceHash) throws WattException {
	if (!hasVariables)
	    return this;

	String expansion = VariableUtils.substitute (expression, variables);
	if (expansion == expression)
	    return this;
	return (new XqlQuery(expansion, namespaceHash));
    }


    /**
     * The first argument picks the mode, case-insensitively: -p parses only, -e queries an XML
     * document, -i queries the document wrapped in IData; anything else prints usage.
     */
    public static void main (String[] argv)
	    throws
	IOException,
	FileNotFoundException,
	WattException,
	WMDocumentException
    {
	if (argv.length < 1)
	    usage ();
	else if (argv[0].equalsIgnoreCase ("-p"))
		parseStream (argv);
	else if (argv[0].equalsIgnoreCase ("-e"))
		queryStream (argv);
	else if (argv[0].equalsIgnoreCase ("-i"))
		queryIData (argv);
	else
	    usage ();
    }


    /**
     * Reads queries line by line from the file named in argv[1], or from standard input when only
     * the flag is given, decoding with the configured file encoding.
     */
    static void parseStream (String[] argv)
	    throws
	IOException,
	FileNotFoundException,
	WattException
    {
	Reader reader = null;
	if (argv.length == 2)
	    reader = new InputStreamReader (new FileInputStream(argv[1]), EncUtil.getFileEncoding() );
	else
	    reader = new InputStreamReader (System.in, EncUtil.getFileEncoding() );
	LineIterator iterator = new LineIterator (reader);
	String expression;
	while ((expression = iterator.getNextLine()) != null)
	{
		// a namespace section is passed over, up to and with its closing line
		if (iterator.isNamespaceDecl ())
		{
			while (iterator.isNamespaceDecl () && iterator.getNextLine () != null);
			continue;
		}
		// Parsed with no namespace table, since this mode only checks syntax and prints the parse.
		XqlQuery query = new XqlQuery (expression,(Values)null);
            System.out.println ("--");
            System.out.println ("Source: " + expression);
            // Prints each source line next to its compiled form rendered back to XQL text, so
            // differences show how the parser read it.
            System.out.println (" Parse: " + query.parseToXql());
	}

	System.out.println ("--");
    }


	/**
	 * Renders the compiled query back to XQL text for the parse mode.
	 */
	String parseToXql () {
		return (parse.toXqlString());
	}



	/**
	 * A null node prints an xql:null marker; otherwise the node's generated markup is printed as
	 * is.
	 */
	static void printNode (Node node) throws WMDocumentException {
		if (node == null)
			System.out.println (tab(2) + "<xql:null/>");
		else{
			StringBuffer sb = new StringBuffer();
			node.appendGeneratedMarkup (sb);
			System.out.println (sb);	
		}
    }

	/**
	 * The text is inserted without escaping, and a null string prints as the word null.
	 */
	static void printString (String str){
		System.out.println (tab(2) + "<xql:str>" + str + "</xql:str>");
    }


    /**
     * Needs an XML file in argv[1] and optionally a query file in argv[2]. The parsed Document is
     * stored under the key "node" in a new IData, and every query runs against that IData.
     */
    static void queryIData (String[] argv)
	    throws
    IOException,
    FileNotFoundException,
    WattException,
    WMDocumentException
    {
		if (argv.length < 2){
			usage ();
			return;
		}
	
		Reader reader = null;
		if (argv.length == 3)
			reader = new InputStreamReader (new FileInputStream(argv[2]), EncUtil.getFileEncoding());
		else
			reader = new InputStreamReader (System.in, EncUtil.getFileEncoding());
		// parse the XML file into a Document
		Document doc = new Document (new FileInputStream(argv[1]), "", null, false);
		// create an IData and add the Document to it
		IData idata = IDataFactory.create();
		// The cursor is used only to build the IData and is destroyed before any query runs.
		IDataCursor c = idata.getCursor();
		c.insertAfter("node",doc);
		Object val = null;
		if (c.first("node"))
			val = c.getValue ();
	
		Object ret = null;
	
		// we need to add the boundNode as IData
		if (ret != null && ret instanceof IData)
		{
			if (c.first("boundNode"))
				c.setValue(ret);
			else
			{
				c.last();
				c.insertAfter("boundNode",ret);
			}
		}
		c.destroy();
		LineIterator iterator = new LineIterator (reader);
	
		String expression;
		Values namespaceHash = null;
	
		System.out.println ("<xql:batchtest>");
		System.out.println ();
		while ((expression = iterator.getNextLine()) != null)
		{
			// Namespace sections are not applied in this mode; each such line prints a notice
			// instead of running.
			if (iterator.isNamespaceDecl ())
			{
				System.out.println ("All IData nodes belong to empty/default namespace ");
			}
			else
			{
				System.out.println (tab(1) + "<xql:query>" + expression + "</xql:query>");
				System.out.println (tab(1) + "<xql:result>");  
				try{
					XqlQuery query = new XqlQuery (expression, (Values)null);
	
					// Node-typed queries are printed through getIDataArray and each IData's
					// toString; other result types go through getStringArray.
					if (query.getResultType() == TypedValue.TYPE_NODE){
						IData[] idataArray = query.getIDataArray (idata);
						if (idataArray == null)
								System.out.println (tab(2) + "<xql:null/>");
							else if (idataArray.length != 0)
								for (int i=0; i< idataArray.length; i++)
									System.out.println ( idataArray[i].toString() );
							else 
								System.out.println (tab(2) + "<xql:empty-set/>");
					}
					else{    
						String[] strarray = query.getStringArray (idata);
						if (strarray == null)
							System.out.println (tab(2) + "<xql:null/>");
						else if (strarray.length != 0)
							for (int i=0; i< strarray.length; i++)
								printString ( strarray[i] );
						else 
							System.out.println (tab(2) + "<xql:empty-set/>");
					}
					System.out.println (tab(1) + "</xql:result>"); 
	
				}catch( WattException we){
					System.out.println (tab(2) + "<xql:exception>" + we + "</xql:exception>" );
					System.out.println (tab(1) + "</xql:result>");
				}
			}
			System.out.println ();
		}
		System.out.println ("</xql:batchtest>");
	}
    /**
     * Needs an XML file in argv[1], loaded with the configured file encoding, and reads queries
     * from argv[2] or standard input. A namespace section replaces the prefix table used by every
     * later query.
     */
    static void queryStream (String[] argv)
	    throws
    IOException,
    FileNotFoundException,
    WattException,
    WMDocumentException
	{
		if (argv.length < 2){
			usage ();
			return;
		}

		Reader reader = null;
		if (argv.length == 3)
			reader = new InputStreamReader (new FileInputStream(argv[2]), EncUtil.getFileEncoding() );
		else
			reader = new InputStreamReader (System.in, EncUtil.getFileEncoding() );
		// bind the Document
		Document document = new Document (new FileInputStream(argv[1]), "", EncUtil.getFileEncoding(), false);

		LineIterator iterator = new LineIterator (reader);

		String expression;
		String ref, uri;
		Values namespaceHash = null;

		System.out.println ("<xql:batchtest>");
		System.out.println ();
		while ((expression = iterator.getNextLine()) != null)
		{
			if (iterator.isNamespaceDecl ())
			{
				// create a new namespace hash table for the following queries
				namespaceHash = new Values();
				// Reads prefix and URI lines in pairs, for example "x" then "urn:a" maps x to that
				// name; the section ends once a line read is no longer part of it.
				while (iterator.isNamespaceDecl ())
				{
					ref = iterator.getNextLine();
					// Checked right after reading the prefix line, so the line that closes the
					// section is consumed without being stored.
					if( !iterator.isNamespaceDecl ())
						break;
					if (ref == null)
					{
						System.out.println(tab(1) + "<xql:exception>Badly formed namespace section in XQL file</xql:exception>");
						break;
					}
					if ((uri= iterator.getNextLine()) == null)
					{
						System.out.println(tab(1) + "<xql:exception>Badly formed namespace section in XQL file</xql:exception>");
						break;
					}
					// Both prefix and URI are trimmed, so stray spaces in the query file do not
					// alter the mapping.
					Name uriName = Name.create(uri.trim());
					namespaceHash.put ( ref.trim(), uriName);
				}
			}
			else{
				System.out.println(tab(1) + "<xql:query>" + expression + "</xql:query>");
				System.out.println(tab(1) + "<xql:result>");
				try{
				XqlQuery query = new XqlQuery (expression, namespaceHash);

				// Node results print as generated markup and all others as xql:str lines; a null
				// array prints xql:null and an empty one prints xql:empty-set.
				if (query.getResultType() == TypedValue.TYPE_NODE){
						Node[] nodearray = query.getNodeArray(document);
						if (nodearray == null)
							System.out.println (tab(2) + "<xql:null/>");
						else if (nodearray.length != 0)
								for (int i=0; i< nodearray.length; i++){
									printNode(nodearray[i]);
								}
						else 
							System.out.println (tab(2) + "<xql:empty-set/>");
				}
				else{	String[] strarray = query.getStringArray(document);
					if (strarray == null)
						System.out.println (tab(2) + "<xql:null/>");
					else if (strarray.length != 0)
						for (int i=0; i< strarray.length; i++)
							printString ( strarray[i] );

					else 
						System.out.println (tab(2) + "<xql:empty-set/>");

				}

				System.out.println(tab(1) + "</xql:result>");
				}catch( WattException we){
					System.out.println ( tab(2) + "<xql:exception>" + we + "</xql:exception>" );
					System.out.println(tab(1) + "</xql:result>");
				}
			}
			System.out.println ();
		}

		System.out.println("</xql:batchtest>");
    }

    /**
     * Lists the three command-line modes; main falls back to this for a missing or unknown flag,
     * and the query modes use it when no XML file is given.
     */
    static void usage () {
	System.out.println ("To parse queries from stdin:");
	System.out.println ("  -p [<query-file>]");
	System.out.println ("To execute queries from stdin:");
	System.out.println ("  -e <xmlfile> [<query-file>]");
	System.out.println ("To execute queries on IData object:");
	System.out.println ("  -i <xmlfile> [<query-file>]");

    }

}
