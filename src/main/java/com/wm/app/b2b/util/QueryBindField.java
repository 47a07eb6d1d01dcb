package com.wm.app.b2b.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

import java.util.Vector;

/**
 * A QueryBindField object represents information used to populate a field
 * with the results of an XML query.
 */
public class QueryBindField implements ValuesCodable {
    // the types of information that can be stored in this object
    public static final String KEY_QUERY = "query";
    public static final String KEY_QUERY_TYPE = "queryType";
    public static final String KEY_FIELD_NAME = "name";
    public static final String KEY_FIELD_TYPE = "resultType";
    public static final String KEY_ONNULL = "onnull";
    public static final String KEY_FIELDS = "fields";     // sets of query/field bindings that are bound for previous node
    // the types of values that can be stored in the result type key
    public static final String FIELD_TYPE_STRING = "String";
    public static final String FIELD_TYPE_STRINGARRAY = "String[]";
    public static final String FIELD_TYPE_STRINGTABLE = "String[][]";
    public static final String FIELD_TYPE_RECORD = "Record";
    public static final String FIELD_TYPE_RECORDARRAY = "Record[]";
    public static final String FIELD_TYPE_OBJECT = "Object";
    public static final String FIELD_TYPE_OBJECTARRAY = "Object[]";


    // the information held by this object
	String query;
	String queryType;
	String fieldName;
	String fieldType;
	IData[] fields;
	Vector children;
	String nodeName;
	// 0 = continue, -1 = fail, 1 = succeed
	int onnull;
	
	/**
	 * Create a new QueryBindField object
	 * A QueryBindField object is a container for information that governs
	 * the retrieval of information from an XML document, and for populating
	 * a field for use by flow and invoking services.
	 */
	private QueryBindField(IData val)
	{
		setIData(val);
	}
	
	/**
	 * Create a new QueryBindField Object from an IData object
	 * A QueryBindField object is a container for information that governs
	 * the retrieval of information from an XML document, and for populating
	 * a field for use by flow and invoking services.
	 * @param id - an IData object that describes the QueryBindField
	 */
	public static QueryBindField create(IData id)
	{
		QueryBindField qbf = null;
		if (id != null)
		{
			qbf = new QueryBindField(id);
		}
		return qbf;
	}
	
	/**
	 * Create a new QueryBindField Object from a Values object
	 * A QueryBindField object is a container for information that governs
	 * the retrieval of information from an XML document, and for populating
	 * a field for use by flow and invoking services.
	 * @param val -a Values object that describes the QueryBindField
	 */
	public static QueryBindField create(Values val)
	{
		QueryBindField qbf = null;
		if (val != null)
		{
			qbf = new QueryBindField(val);
		}
		return qbf;
	}
	
	/**
	 * Get the object that holds all the data for this QueryBindField
	 * @return a Values object populated with all of the values for this object
	 */
	public Values getValues()
	{
		Object[][] o = 
		{
			{ KEY_QUERY, query },
			{ KEY_QUERY_TYPE, queryType },
			{ KEY_FIELD_NAME, fieldName },
			{ KEY_FIELD_TYPE, fieldType },
			{ KEY_FIELDS, fields },
			{ KEY_ONNULL, onnullToString(onnull) }
			};
		return new Values(o);
	}

	/**
	 * Convert the onnull int representation to a String
	 * @param onnull - the int representation of the onnull field
	 * @return the String representation of the onnull field
	 */
	public static String onnullToString(int onnull)
	{
	    String strNull;
	       
	    if (onnull == 0)
	    {
		   	strNull = "continue";
		}
		else if (onnull == -1)
		{
		   	strNull = "fail";
		}
		else
		{
		   	strNull = "succeed";
		}
		return strNull;
	}
	
	/**
	 * Populate this QueryBindField from an IData object
	 * @param val
	 */
	private void setIData(IData val)
	{
		if (val == null) return;

		IDataCursor c = val.getCursor();
		
		if (c.first(KEY_QUERY))
		{
			query = (String)c.getValue();
		}
		else
		{
			query = null;
		}
		
		if (c.first(KEY_QUERY_TYPE))
		{
			queryType = (String)c.getValue();
		}
		else
		{
			queryType = null;
		}
		
		if (c.first(KEY_FIELD_NAME))
		{
			fieldName = (String)c.getValue();
		}
		else
		{
			fieldName = null;
		}
		
		if (c.first(KEY_FIELD_TYPE))
		{
			fieldType = (String)c.getValue();
		}
		else
		{
			fieldType = null;
		}

		if (c.first(KEY_FIELDS))
		{
			fields = (IData[])c.getValue();
		}
		else
		{
			fields = null;
		}
		if (c.first(KEY_ONNULL))
		{
			String tmp = (String)c.getValue();
			onnull = stringToOnnull(tmp);
		}
		else
		{
			onnull = 0;
		}
		c.destroy();
	}
	
	/**
	 * Populate this QueryBindField from a Values object
	 * @param val - contains values to use to populate the object
	 */
	public void setValues(Values val)
	{
		if(val==null) return;
		query = val.getString(KEY_QUERY);
		queryType = val.getString(KEY_QUERY_TYPE);
		fieldName = val.getString(KEY_FIELD_NAME);
		fieldType = val.getString(KEY_FIELD_TYPE);
		fields = val.getValuesArray(KEY_FIELDS);
		onnull = stringToOnnull(val.getString(KEY_ONNULL));
	}

	/**
	 * Convert the String representation of the onnull value to an int
	 * @param strNull
	 * @return the int representation of the onnull value
	 */
	public static int stringToOnnull(String strNull)
	{
	    int onnull;
	    
	    if (strNull != null && strNull.equalsIgnoreCase("succeed"))
		{
			onnull = 1;
		}
		else if (strNull != null && strNull.equalsIgnoreCase("fail"))
		{
			onnull = -1;
		}
		else
		{
			onnull = 0;
		}
		
		return onnull;

	}
	
}
