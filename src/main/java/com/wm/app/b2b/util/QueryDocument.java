package com.wm.app.b2b.util;

import com.wm.app.b2b.util.resources.ClientExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.xml.Node;
import com.wm.lang.xql.TreeExpression;
import com.wm.util.JournalLogger;
import com.wm.util.Name;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

import java.util.Enumeration;
import java.util.Vector;

public class QueryDocument implements ValuesCodable {
	
	// Msg Numbers
	public static final int CORSVC0016 = 16;
	public static final int CORSVC0017 = 17;
	
	/** key "fields" input/output */
	Vector	fields;
	/** key "nsDecls" input/output */
	Values	nsDecls;
		

    /**
     * This method will create a new QueryDocument from a pipeline
     */
	private QueryDocument(IData val) {
		setIData(val);
	}

    /**
     * This method will bind the executed query results to the proper field
     */
	private static Object bindField(	Object node,
										QueryBindField field,
										Values nsDecls,
										Object parentResult
								) throws Exception {

		
	// Check output parameters
		if (field.fieldType == null) {
			throw new ClientException(	ClientExceptionBundle.class,
										ClientExceptionBundle.RESULT_FIELD_NULL, 
										"", field.fieldName);
		}
		

	// Check query parameter
		if (field.queryType == null) {
			throw new ClientException(	ClientExceptionBundle.class,
										ClientExceptionBundle.QUERY_FIELD_NULL, 
										"", field.fieldName);
		}
		
		
	// If the query is empty
		Object result = null;
		// With no query, the child fields are bound against the parent result instead. A field
		// with neither a query nor children is rejected.
		if (field.query == null || field.query.length() == 0) {
			if (field.fields != null) {
				return executeChildren(field.fields, nsDecls, parentResult);
			} else {
				throw new ClientException(	ClientExceptionBundle.class,
											ClientExceptionBundle.QUERY_FIELD_NULL, 
											"", field.fieldName);
			}
		}

		
	// Create the XQL expression
		TreeExpression query = TreeExpression.create(field.queryType, field.query, nsDecls);

	// Figure out the results data type based upon the dimension specified in the field type.
		int dim = 0;
		// "[][]" is tested before "[]" because it also contains "[]". The suffix must follow at
		// least one character: "String[][]" gives 2, "String[]" gives 1, and "String" or a type
		// starting with "[]" gives 0.
		if (field.fieldType.indexOf("[][]") > 0) {
			dim = 2;
		} else if (field.fieldType.indexOf("[]") > 0) {
			dim = 1;
		}
		
	// Get the results from the XQL expression
		if (field.fieldType.startsWith("Record")) {
			switch(dim){
				case 1:
					if (node instanceof Node) {
						result = query.getNodeArray(node);
					} else {
						result = query.getIDataArray(node);
					}
					break;
				case 2:
					// Two-dimensional records use getNodeTable whether the input is a Node or an
					// IData.
					result = query.getNodeTable(node);
					break;
				default:
					if (node instanceof Node) {
						result = query.getNode(node);
					} else {
						result = query.getIData(node);
					}
			}
			// Children are applied only when the record query found something, so a missing record
			// reaches the onnull check as null.
			if (result != null && field.fields != null) {
				result = executeChildren(field.fields, nsDecls, result);
			}
		} else if (field.fieldType.startsWith("Object")) {
			switch(dim){
				case 1:
				// Object fields give a flat node array for both one and two dimensions.
				case 2:
					result = query.getNodeArray(node);
					break;
				default:
					result = query.getNode(node);
			}
		} else {
			// Any field type not starting with "Record" or "Object" is read as text.
			switch(dim){
				case 1:
					result = query.getStringArray(node);
					break;
				case 2:
					result = query.getStringTable(node);
					break;
				default:
					result = query.getString(node);
			}
		}
		
	// If XQL failed to operate on node returned then treat as if 
	// XQL query failed.
		if (field.onnull == -1 && result == null) {
			throw new ClientException(	ClientExceptionBundle.class,
										ClientExceptionBundle.CREATE_REGION_BIND_REGION_8, 
										"",
										field.fieldName);
		}

		if (field.onnull == 1 && result != null) {
			throw new ClientException(	ClientExceptionBundle.class,
										ClientExceptionBundle.CREATE_REGION_BIND_REGION_9, 
										"",
										field.fieldName);
		}

		return result;
	}
	
	
    /**
     * This method will bind the executed query results to the fields
     * within the pipeline
     */
	private static Object bindFieldFromPipe(IData pipe, QueryBindField field, Values nsDecls) throws Exception {

		
	// Grab node parameter from the pipeline
		Object pipeVal = ValuesEmulator.get(pipe, "node");
		if (pipeVal == null) {
			throw new ClientException(	ClientExceptionBundle.class,
										ClientExceptionBundle.NODE_PARAM_NULL, 
										"", field.fieldName);
		}
				
		// The node must be an XML Node or an IData. Any other type is rejected before a query
		// runs.
		if (!(pipeVal instanceof Node) &&
		    !(pipeVal instanceof IData)) {
			throw new ClientException(	ClientExceptionBundle.class,
										ClientExceptionBundle.NODE_PARAM_WRONG_TYPE, 
										"");
		}
		

	// Cast node object
		Object node = pipeVal;
		
		// At the top level the parent result is the pipeline node itself.
		Object result = node;
		return bindField(node, field, nsDecls, result);
    }
    
	
    /**
     * This method will run each bind field's query against the pipeline node
     * and put the results into the pipeline.
     */
	public void bindFieldsFromPipe(Values pipe) throws Exception {
				bindFieldsFromPipe((IData) pipe);
	}

	public void bindFieldsFromPipe(IData pipe) throws Exception {

		if (pipe == null) {
			throw new ClientException(	ClientExceptionBundle.class,
										ClientExceptionBundle.CREATE_REGIONS_BIND_FROM_PIPE_1, "");
		}

	// Cycle through all of the possible query bind fields.  We do a standard itterator to get better
	// error handling.
		if (fields != null) {
			// Fields are bound in order, and each result is written to the pipe under its
			// fieldName as soon as it is bound. A null entry reports its index and the list size;
			// a null name reports its index.
			int fSize = fields.size();
			QueryBindField f;
			IDataCursor cursor = pipe.getCursor();
			try {
			for(int i = 0 ; i < fSize ; ++i) {
				f = (QueryBindField) fields.elementAt(i);
				if (f == null) {
					Object args[] = {new Integer(i), new Integer(fields.size())};
					throw new ClientException(	ClientExceptionBundle.class,
												ClientExceptionBundle.CREATE_REGIONS_BIND_FROM_PIPE_2, 
												"", 
												args);
				
				}

				if (f.fieldName == null) {
					throw new ClientException(	ClientExceptionBundle.class,
												ClientExceptionBundle.CREATE_REGIONS_BIND_FROM_PIPE_3, 
												"",
												i);
				}

				Object result = bindFieldFromPipe(pipe, f, nsDecls);

			// add the field to the pipeline
				IDataUtil.put(cursor, f.fieldName, result);
			}
			} finally {
			cursor.destroy();
			}
		}
	}

    
	
	/*
	 * Create an object of type QueryDocument from a pipeline
	 */
	public static QueryDocument create(IData val) {
		// Null input gives null, not an empty document.
		if (val == null) {
			return null;
		} else {
			return new QueryDocument(val);
		}
	}
	

	/*
	 * Create an object of type QueryDocument from a Values object
	 */
	public static QueryDocument create(Values val) {
		if (val == null) {
			return null;
		} else {
			return new QueryDocument(val);
		}
	}
	
	
	/*
	 * Create the fields vector from the values that is either an IData[] or Vector of values
	 */
	static Vector createFields(Object value) {
		// A Vector is converted in place: each Values element is replaced by its QueryBindField
		// and the same Vector is returned. An IData[] gives a new Vector. Null gives null, and any
		// other type is logged and also gives null.
		Vector fields = null;
		if (value instanceof Vector) {
			fields = (Vector) value;
			int fSize = fields.size();
			for(int i = 0 ; i < fSize ; i++) {
				fields.setElementAt(QueryBindField.create((Values) fields.elementAt(i)), i);
			}
		} else if (value instanceof IData[]) {
			IData[] v = (IData[]) value;
			fields = new Vector();
			for (int i = 0; i < v.length; i++) {
				fields.addElement(QueryBindField.create(v[i]));
			}
		} else if ( value != null ) {
			JournalLogger.logDebug(CORSVC0016, 62, value.toString() );
		}
		return fields;				
	}

	
	/**
	 * Always returns a Values, which is empty when value is null or of an unsupported type.
	 * Vector, Values[] and IData[] entries supply "prefix" and "uri", while Values and IData map
	 * each prefix to a Name or String. caller appears only in log messages.
	 */
	public static Values createNsDecls(Object value, String caller) {
	
	// Build a Values object from the value object passed in
		Values nsDecls = new Values();
		
		if (value instanceof Vector) {
			Vector vec = (Vector) value;
			int vSize = vec.size();
			for (int i = 0; i < vSize; i++) {
				Values val = (Values) vec.elementAt(i);
				nsDecls.put((String)val.get( "prefix"), Name.create((String)val.get( "uri" )));
			}
		} else if (value instanceof Values) {
			Values nsdeclList = (Values)value;
			Enumeration keys = nsdeclList.keys();
			String nextkey;
			Name nextval;
			Object entry;
			while (keys.hasMoreElements()) {
				nextkey = (String) keys.nextElement();
				entry = nsdeclList.get(nextkey);
				// Entries that are neither a Name nor a String are logged and skipped.
				if (entry instanceof Name){
					nextval = (Name)nsdeclList.get(nextkey);
				} else if (entry instanceof String){ // value is String
					nextval = Name.create((String)nsdeclList.get(nextkey));
				} else {
					JournalLogger.logDebug(CORSVC0017, 62, caller, String.valueOf(nsdeclList.get(nextkey)));
					continue;
				}
				nsDecls.put(nextkey, nextval); 
			}
		} else if (value instanceof Values[]) {
			Values[] v = (Values[]) value;
			for (int i = 0; i < v.length; i++) { 
				nsDecls.put((String)v[i].get( "prefix"), Name.create((String)v[i].get( "uri" )));
			}
		} else if (value instanceof String[][]) {
			String[][] sa = (String[][]) value;
			for (int i = 0; i < sa.length;i++) {
				// Rows shorter than two or holding a null are skipped, so {{"x", "urn:example"}}
				// maps prefix x to that URI.
				if (sa[i].length > 1 && sa[i][0] != null && sa[i][1] != null ) {
					nsDecls.put(sa[i][0], Name.create(sa[i][1]));
				}
			}
		} else if (	value instanceof IData ) {
			IData nsdeclList = (IData)value;
			IDataCursor cursor = nsdeclList.getCursor();
			String nextkey;
			Name nextval;
			Object entry;
			while(cursor.next()) {
				nextkey = cursor.getKey();
				entry = cursor.getValue();
				if (entry instanceof Name){
					nextval = (Name)cursor.getValue();
				} else if (entry instanceof String){ // value is String
					nextval = Name.create((String)cursor.getValue());
				} else {
						JournalLogger.logDebug(CORSVC0017, 62, caller, String.valueOf(cursor.getValue()));
					continue;
				}
				nsDecls.put(nextkey, nextval);
			}
		} else if (value instanceof IData[]) {
			IData[] v = (IData[]) value;
			for (int i = 0; i < v.length; i++) { 
				nsDecls.put((String)ValuesEmulator.get(v[i], "prefix"), Name.create((String)ValuesEmulator.get(v[i], "uri")));
			}
		} else if (value instanceof String[][]) {
			String[][] sa = (String[][]) value;
			for (int i = 0; i < sa.length;i++) {
				if (sa[0].length > 1 && sa[i][0] != null && sa[i][1] != null ) {
					nsDecls.put(sa[i][0], Name.create(sa[i][1]));
				}
			}
		} else if ( value != null ) {
			JournalLogger.logDebug(CORSVC0017, 62, caller, value.toString());
		}
			
		return nsDecls;
	}

	
	/**
	 * Create a listing of the query bind results.
	 */
	private static void dumpResult(QueryBindField qbf, Object node, Object result) {
	
	   // Writes to standard output rather than the journal log.
	   System.out.println("QueryDocument " + "field:'" + qbf.fieldName + "' " + "query:'" + qbf.query + "' " + "node:'" + node + "'");
		
		if (result instanceof String) {
			System.out.println("  QueryDocument String result:'" + (String) result + "'");
		} else if (result instanceof String[]) {
			String[] strArray = (String[]) result;
			for(int iCtr=0; iCtr<strArray.length; iCtr++) {
				System.out.println("  QueryDocument String[] result[" + iCtr + "]:" + "'" + strArray[iCtr] + "'");
			}
		} else if (result instanceof Node) {
			Node nodeResult = (Node) result;
			System.out.println("  QueryDocument Node result:" + nodeResult.getPosition());
		} else if (result instanceof Node[]) {
			Node[] nodeArray = (Node[]) result;
			for(int jCtr=0; jCtr<nodeArray.length; jCtr++) {
				System.out.println("  QueryDocument Node[] result:" + nodeArray[jCtr].getPosition());
			}
		} else if (result == null) {
			System.out.println("  QueryDocument result: null");
		} else {
			System.out.println("  QueryDocument other type result:'" + result + "'");
		}
	}// dump result

	
	/*
	 * Executes a sequence of fields againt a given result.
	 */
	private static Object executeChildren(IData[] children, Values nsDecls, Object result) throws Exception {
		
		// Each element of an array result becomes one IData with one entry per child field, so
		// three nodes and two child fields give an IData[3] of two keys each. Null elements give
		// an empty IData, which keeps the array length. Results of any other type, null included,
		// are returned unchanged.
		Vector bindFields = createFields(children);
		
		if (result instanceof Node[]) {
			Node nodes[] = (Node[]) result;
			IData[] newRes = new IData[nodes.length];
			for (int j=0; j < newRes.length;j++) {
				newRes[j] = IDataFactory.create();
				if ( nodes[j] != null )
			 		for (int vSize = bindFields.size(), i=0; i<vSize; i++) {
			 			QueryBindField qb = (QueryBindField) bindFields.elementAt(i);
						// Each child query runs against its own element, while the whole array is
						// passed on as the parent result for children with an empty query.
						ValuesEmulator.put(newRes[j], qb.fieldName, bindField( nodes[j], qb, nsDecls, result) ); 
			 		}
			}
			result = newRes;
		} else if (result instanceof Node) {
			IData newRes = IDataFactory.create();						
				for (int vSize = bindFields.size(), i=0; i<vSize; i++) {
		 			QueryBindField qb = (QueryBindField) bindFields.elementAt(i);
					ValuesEmulator.put(newRes, qb.fieldName, bindField( (Node) result, qb, nsDecls, result) ); 
		 		}
		 		result = newRes;
		} else if (result instanceof IData[]) {
			IData docs[] = (IData[]) result;
			IData[] newRes = new IData[docs.length];
			for (int j=0; j < newRes.length;j++) {
				newRes[j] = IDataFactory.create();
				if ( docs[j] != null )
			 		for (int vSize = bindFields.size(), i=0; i<vSize; i++) {
			 			QueryBindField qb = (QueryBindField) bindFields.elementAt(i);
			 			ValuesEmulator.put(newRes[j], qb.fieldName, bindField( docs[j], qb, nsDecls, result) ); 
			 		}
			}
			result = newRes;
		} else if (result instanceof IData) {
			IData newRes = IDataFactory.create();
				for (int vSize = bindFields.size(), i=0; i<vSize; i++) {
		 			QueryBindField qb = (QueryBindField) bindFields.elementAt(i);
		 			ValuesEmulator.put(newRes, qb.fieldName, bindField( result, qb, nsDecls, result) ); 
		 		}
		 		result = newRes;
		}
		
		return result;
	}
		
	
	/**
	 * Get the values from the QueryDocument object
	 * @return a Values set
	 */
	public Values getValues() {
		// Uses the same keys that setValues and setIData read.
		Object pairs[][] = {
			{"fields", fields },
			{"nsDecls", nsDecls }
		};
		return new Values(pairs);
	}
	
	
	/**
	 * Set the QueryDocument contents
	 * @param val The values to load
	 */
	public void setIData(IData val) {
		// Null leaves the document unchanged. Otherwise a key that is absent resets its member to
		// null.
		if (val == null) return;
		IDataCursor cursor = val.getCursor();
		fields = null;
		if (cursor.first("fields")) {
			fields = createFields(cursor.getValue());
		}
		nsDecls = null;
		if (cursor.first("nsDecls")) {
			nsDecls = createNsDecls(cursor.getValue(), "queryXMLNode");
		}
		cursor.destroy();
	}
	/**
	 * Set the QueryDocument contents
	 * @param val The values to load
	 */
	public void setValues(Values val) {
		// A missing key still resets both members. fields becomes null, but nsDecls becomes an
		// empty Values, whereas setIData leaves nsDecls null when its key is absent.
		if (val == null) return;
	// Set the fields
		fields = createFields(val.get("fields"));

	// Fill in the array for the namsespace bindings.
	// 		This can be Values[] "uri" "prefix"
	//		or String[][] uri, prefix
		nsDecls = createNsDecls(val.get("nsDecls"), "queryXMLNode");
	}

}
