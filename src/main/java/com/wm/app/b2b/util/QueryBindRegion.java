package com.wm.app.b2b.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

/**
 * A class describing a region in an XML document and the content pattern
 * in that region that should be bound to a record.
 */
public class QueryBindRegion implements ValuesCodable {
    // the types of information that can be stored in this object
	public static final String KEY_REGION_NAME = "name";
	public static final String KEY_STRUCTURED  = "structured";
	public static final String KEY_START = "start";
	public static final String KEY_START_QUERY = "startQuery";
	public static final String KEY_START_QUERY_TYPE = "startQueryType";
	public static final String KEY_START_INCLUDE = "startInclude";
	public static final String KEY_END = "end";
	public static final String KEY_END_QUERY = "endQuery";
	public static final String KEY_END_QUERY_TYPE = "endQueryType";
	public static final String KEY_END_INCLUDE = "endInclude";
	public static final String KEY_PATTERN = "pattern";
	public static final String KEY_ONNULL = "onnull";
	public static final String KEY_QUERY = "query";
	public static final String KEY_QUERY_TYPE = "queryType";
	public static final String KEY_INCLUDE = "include";
	
	String name;
	boolean structured;
	String startQuery;
	String startQueryType;
	boolean startInclude;
	String endQuery;
	String endQueryType;
	boolean endInclude;
	String pattern;
	int onnull;
	
	/**
	 * Create a new QueryBindRegion object.
	 * A QueryBindRegion object is a container for information that governs
	 * the retrieval of XML records from an XML document.  To retrieve XML
	 * records from an XML document, identify the region and the content
	 * pattern in the region that should be bound to a record.
	 * @param val - an IData object that describes the QueryBindRegion
	 */
	private QueryBindRegion(IData val)
	{
		setIData(val);
	}
	
	/**
	 * Create a new QueryBindRegion object.
	 * A QueryBindRegion object is a container for information that governs
	 * the retrieval of XML records from an XML document.  To retrieve XML
	 * records from an XML document, identify the region and the content
	 * pattern in the region that should be bound to a record.
	 * @param id - an IData object that describes the QueryBindRegion
	 */
	public static QueryBindRegion create(IData id)
	{
		if (id == null)
		{
			return null;
		}
		else
		{
			return new QueryBindRegion(id);
		}
	}
	
	/**
	 * Return a Values object that contains all of the information needed to
	 * populate a QueryBindRegion
	 */
	public Values getValues()
	{
		Object[][] o = 
		{
			{ KEY_REGION_NAME, name },
			{ KEY_STRUCTURED, structured ? "true" : "false" },
			{ KEY_START_QUERY, startQuery },
			{ KEY_START_QUERY_TYPE, startQueryType },
			{ KEY_START_INCLUDE, startInclude ? "true" : "false" },
			{ KEY_END_QUERY, endQuery },
			{ KEY_END_QUERY_TYPE, endQueryType },
			{ KEY_END_INCLUDE, endInclude ? "true" : "false" },
			{ KEY_PATTERN, pattern },
			{ KEY_ONNULL, QueryBindField.onnullToString(onnull) }
			};
		return new Values(o);
	}


	/**
	 * Populate the QueryBindRegion based on the information in an IData.
	 * @param val - an IData object that contains the data that describes
	 * the QueryBindRegion
	 */
	public void setIData(IData val)
	{
		if (val == null) return;

		IDataCursor c = val.getCursor();

		name = null;
		if (c.first(KEY_REGION_NAME))
		{
			name = (String)c.getValue();
		}

		pattern = null;
		if (c.first(KEY_PATTERN))
		{
			pattern = (String)c.getValue();
		}

		if (c.first(KEY_ONNULL))
		{
			String tmp = (String)c.getValue();
			onnull = QueryBindField.stringToOnnull(tmp);
		}

        structured = false;
        if (c.first(KEY_STRUCTURED))
        {
            structured = IDataUtil.getBoolean(c);
        }
        
		IData id = null;
        String tmp;
		if (c.first(KEY_START))
		{
			id = (IData)c.getValue();
		}
		if (id == null)
		{
			if (c.first(KEY_START_QUERY))
			{
				startQuery = (String)c.getValue();
			}
			else
			{
				startQuery = null;
			}
			if (c.first(KEY_START_QUERY_TYPE))
			{
				startQueryType = (String)c.getValue();
			}
			else
			{
				startQueryType = null;
			}
			if (c.first(KEY_START_INCLUDE))
			{
				tmp = (String)c.getValue();
			}
			else
			{
				tmp = null;

			}
		}
		else
		{
			IDataCursor c2 = id.getCursor();
			if (c2.first(KEY_QUERY))
			{
				startQuery = (String)c2.getValue();
			}
			else
			{
				startQuery = null;
			}
			if (c2.first(KEY_QUERY_TYPE))
			{
				startQueryType = (String)c2.getValue();
			}
			else
			{
				startQueryType = null;
			}
			if (c2.first(KEY_INCLUDE))
			{
				tmp = (String)c2.getValue();
			}
			else
			{
				tmp = null;

			}
			c2.destroy();
		}

		startInclude = tmp != null && tmp.equalsIgnoreCase("true");



		id = null;
		if (c.first(KEY_END))
		{
			id = (IData)c.getValue();
		}
		if (id == null)
		{
			if (c.first(KEY_END_QUERY))
			{
				endQuery = (String)c.getValue();
			}
			else
			{
				endQuery = null;
			}
			if (c.first(KEY_END_QUERY_TYPE))
			{
				endQueryType = (String)c.getValue();
			}
			else
			{
				endQueryType = null;
			}
			if (c.first(KEY_END_INCLUDE))
			{
				tmp = (String)c.getValue();
			}
			else
			{
				tmp = null;

			}
		}
		else
		{
			IDataCursor c2 = id.getCursor();
			if (c2.first(KEY_QUERY))
			{
				endQuery = (String)c2.getValue();
			}
			else
			{
				endQuery = null;
			}
			if (c2.first(KEY_QUERY_TYPE))
			{
				endQueryType = (String)c2.getValue();
			}
			else
			{
				endQueryType = null;
			}
			if (c2.first(KEY_INCLUDE))
			{
				tmp = (String)c2.getValue();
			}
			else
			{
				tmp = null;

			}
			c2.destroy();
		}
		endInclude = tmp != null && tmp.equalsIgnoreCase("true");
		c.destroy();

	}
	
	/**
	 * Populate the QueryBindRegion based on the information in a Values 
	 * object.
	 * @param val - a Values object that contains the data that describes
	 * the QueryBindRegion
	 */
	public void setValues(Values val)
	{
		if(val==null) return;

		name = val.getString(KEY_REGION_NAME);
		pattern = val.getString(KEY_PATTERN);
		onnull = QueryBindField.stringToOnnull(val.getString(KEY_ONNULL));

		String tmp = val.getString(KEY_STRUCTURED);
		structured = (tmp != null && tmp.equalsIgnoreCase("true"));
		
		Values v = val.getValues(KEY_START);
		if (v == null)
		{
			startQuery = val.getString(KEY_START_QUERY);
			startQueryType = val.getString(KEY_START_QUERY_TYPE);
			tmp = val.getString(KEY_START_INCLUDE);
		}
		else
		{
			startQuery = v.getString(KEY_QUERY);
			startQueryType = v.getString(KEY_QUERY_TYPE);
			tmp = v.getString(KEY_INCLUDE);
		}

		startInclude = tmp != null && tmp.equalsIgnoreCase("true");

		v = val.getValues(KEY_END);
		if (v == null)
		{
			endQuery = val.getString(KEY_END_QUERY);
			endQueryType = val.getString(KEY_END_QUERY_TYPE);
			tmp = val.getString(KEY_END_INCLUDE);
		}
		else
		{
			endQuery = v.getString(KEY_QUERY);
			endQueryType = v.getString(KEY_QUERY_TYPE);
			tmp = v.getString(KEY_INCLUDE);
		}
		endInclude = tmp != null && tmp.equalsIgnoreCase("true");

	}

}
