package com.wm.util;

import com.wm.data.DataException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataHashCursor;
import com.wm.data.IDataIndexCursor;
import com.wm.data.IDataPortable;
import com.wm.data.IDataSharedCursor;
import com.wm.data.IDataTreeCursor;
import com.wm.data.IDataUtil;
import com.wm.util.coder.Codable;
import com.wm.util.coder.IDataCodable;
import com.wm.util.coder.ValuesCodable;
import com.wm.util.sort.Sortable;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Values wrapper for IData objects, with Table/Record objects based on Values.
 * A Values object provides simple CRUD-style access to an underlying IData object.
 * Serializable.
 */

public class Values implements IData, Sortable, Codable, Serializable
{

	  //-----------------------------------------------------------------------------
	  // Fields
	  //-----------------------------------------------------------------------------

	static final    long            serialVersionUID = -8399639587698064529l;

	final           int             version = 1; // Serialization version

	  /** The underlying IData object for generic access */
	IData                           data;

	  /** Optional private value storage, if explicitely needed */
	Hashtable                       privData;

	  /** Number of unnamed values, used in put(Object) */
	int                             nextNum = 0;

	  /** Name of field to use as a sort reference key */
	String                  sortKey = "name";

	private boolean recurse_flag = false;
	static final boolean     debug = false;

	/**
	 * Default constructor.
	 */
	public Values()
	{
		this(-1);
	}

	/**
	 * Construct an empty object of an initialized capacity.
	 * @param     size            Initial capacity of value list
	 */
	public Values(int size)
	{
		data = IDataFactory.create(size);
	}

	/**
	 * Construct a Values wrapper for an existing IData object.
	 * @param    data             IData object to access with this instance
	 */
	private Values(IData data)
	{
		this.data = data;
	}

	/**
	 * Construct an object populated with values from a <code>Hashtable</code>.
	 * @param     h               <code>Hashtable</code> of values to copy
	 */
	public Values(Hashtable h)
	{
		this();
		copyFrom(h);
	}

	/**
	 * Construct an object populated with values from a 2D object array.
	 * @param     values  2-dimensional set of objects, of [name, value] 2-tuples
	 */
	public Values(Object[][] values)
	{
		this();
		for (int i=0; i < values.length; i++)
		{
			// Rows not exactly two long, or with a null value, are skipped. A null name with a
			// value makes put throw, and a non-String name throws ClassCastException.
			if ((values[i].length == 2) && (values[i][1] != null))
			{
				put((String) values[i][0], values[i][1]);
			}
		}
	}

	/**
	 * Return a copy of this object.
	 * Copies each key and value into a new Values object
	 * but does not recurse, subobjects will still be references.
	 */
	public synchronized Object clone()
	{
		// Values are read through get, so nested IData entries end up in the copy as Values
		// wrappers over the same data.
		Values copy = new Values();
		Enumeration e = this.keys();
		while (e.hasMoreElements())
		{
			String k = (String)e.nextElement();
			Object o = this.get(k);
			copy.put(k, o);
		}
		// Both objects now hold the same Hashtable, so setPrivate on either one is seen by the
		// other. If privData was null here, each object later creates its own table.
		copy.privData = this.privData; // shallow copy
		return copy;
	}

	/**
	 * Compare to another Values object using its sort key value. This is used when sorting or searching
	 * a Values or Table object.
	 * @param     compareTo       Sortable object to compare to
	 * @param     reverse         Set if reverse sort ordering is requested
	 * @param     column          Table column index to compare against
	 * @return                                    Returns the string comparison of both sort key values,
	 * or 0 if the other object is not a Values object or either sort key value is missing.
	 */
	public synchronized int compare(Sortable compareTo, boolean reverse, int column)
	{
		// reverse and column are not read, so the order is always ascending by sort key value.
		if (compareTo instanceof Values)
		{
			String skey = this.getSortKeyValue();
			String ctskey = ((Values)compareTo).getSortKeyValue();

			if ((skey != null) && (ctskey != null))
			{
				return skey.compareTo(ctskey);
			}
		}
		return 0;
	}

	/**
	 * Look for a given value in this object
	 * @param value the value to look for
	 * @return true if found
	 */
	public synchronized boolean contains(Object value)
	{
		IDataCursor next = data.getCursor();

		while (next.next())
		{
			Object	ref = next.getValue();
			// Null matches only null. Otherwise the caller's value decides equality through its
			// equals.
			if ((value==null) || (ref==null))
			{
				if (ref==value) { next.destroy(); return true; }
			}
			else if (value.equals(ref)) { next.destroy(); return true; }
		}
		next.destroy();
		return false;
	}

	/**
	 * Look for the presence of a named key in this object.
	 * @param key Key string to test
	 * @return true if the key is present.
	 */
	public synchronized boolean containsKey(String key)
	{
		boolean ret = false;
		IDataCursor	cursor = data.getCursor();

		if (cursor.first(key)) ret = true;

		cursor.destroy();
		return ret;
	}

	/**
	 * Return a copy of the underlying IData object.
	 */
	public IData copy()
	{
		IData copy = IDataFactory.create(this.size());
		IDataUtil.copy(this.data, copy);
		return copy;
	}

	/**
	 * Copy values from another Values.
	 * Note that this overwrites any keys that may previously
	 * have been present in this object.
	 * @param v Values to copy into this object.
	 */
	public Values copyFrom(Values v)
	{
		// On null input the result is null rather than this, so a chained call on the result needs
		// a null check.
		if (v == null) return null;
		Enumeration e = v.keys();
		while (e.hasMoreElements())
		{
			String k = (String)e.nextElement();
			this.put(k, v.get(k));
		}
		// This replaces this object's private table with v's table instead of merging into it, so
		// private entries already set here are dropped. copyPrivateDataFrom merges instead.
		this.privData = v.privData; // shallow copy
		return this;
	}

	/**
	 * Copy values from a Hashtable.
	 * @param v Hashtable of values to copy into this object.
	 */
	public Values copyFrom(Hashtable v)
	{
		if (v == null) return null;
		Enumeration e = v.keys();
		while (e.hasMoreElements())
		{
			// Every key must be a String, or the cast throws ClassCastException.
			String k = (String)e.nextElement();
			this.put(k, v.get(k));
		}
		return this;
	}

	/**
	 * Copy (shallow) Private data from another object.
	 * Allows "private" data fields to be preserved between Values objects of the same type
	 * (i.e, within the same class of extended Values object).
	 * @param that Values object to copy private data fields from.
	 */
	public void copyPrivateDataFrom(Values that)
	{
		if ((that == null) || (that.privData == null))
		{
			return;
		}
		// This object keeps its own table and only the entries are copied, so the two tables stay
		// separate while their values are shared.
		if (this.privData == null) this.privData = new Hashtable(3);
		Enumeration e = that.privData.keys();
		while (e.hasMoreElements())
		{
			String key = (String) e.nextElement();
			this.privData.put(key, that.privData.get(key));
		}
	}

	/**
	 * Create IData object.
	 * Included to conform to IData interface.
	 * @return a new, empty Values object
	 */
	public static IData create()
	{
		return (new Values());
	}

	/**
	 * Provide an enumeration of object values as an ordered collection, if data is a list.
	 * Note that value ordering is not guaranteed on non-list objects,
	 * even for implementations that have an implicit value ordering.
	 * @return    An enumeration containing the values in this object.
	 */
	public synchronized Enumeration elements()
	{
		return (new IDataValueEnumerator(data.getCursor()));
	}

	/**
	 * Compare the contents of this object to another object, or Values object.
	 * Performs a value-based comparison rather than reference-based, will recurse Values values in this object.
	 * @return Boolean true if both values - and key values - are equal.
	 */
	public synchronized boolean equals(Object in)
	{
		if (in == this) return true;
		if ((in == null) || !(in instanceof Values)) return false;
		Values v = (Values)in;
		// Sizes are compared first, so the loop only needs to check this object's keys. With equal
		// sizes and unique keys, every key found in v means both hold the same key set.
		if (this.size() != v.size()) return false;

		Enumeration e = keys();
		while (e.hasMoreElements())	/* need to compare values as well */
		{
			String key = (String)e.nextElement();
			if (!v.containsKey(key)) return false;
			Object o = this.get(key);
			Object ov = v.get(key);
			if (!this.match(o, ov)) return false;
		}
		return true;
	}

	/**
	 * Retrieve the object with matching index in this object
	 * @param    index            index of object to look for
	 * @return                            Object at the given index, or null if out of range
	 * @see IData
	 */
	public synchronized Object get(int index)
	{
		if ((index < 0) || (index >= this.size())) return null;
		IDataCursor item = data.getCursor();
		item.first();
		for (int i=0; i < index; i++) item.next();
		Object val = item.getValue();
		item.destroy();
		return val;
	}

	/**
	 * Retrieve the value with matching key in this object
	 * @param    key                      The key of the object to return
	 * @return                            Object with matching key
	 * @see IData
	 */
	public synchronized Object get(String key)
	{
		IDataCursor item = data.getCursor();
		Object val = null;

		if (item.first(key)) val = item.getValue();
		item.destroy();
		val = wrap(val);
		return val;
	}

	/**
	 * Return boolean value.
	 * If the given value isn't an Boolean object,
	 * then a String value is parsed
	 * @param key the key to extract
	 * @return the value in the form of a Boolean, false if
	 * a valid Boolean can not be extracted.
	 */
	public boolean getBoolean(String key)
	{
		Object o = get(key);
		if (o instanceof Boolean)
		{
			return ((Boolean)o).booleanValue();
		}
		if (o instanceof String)
		{
			// Only the text "true", in any letter case, yields true. Non-String, non-Boolean
			// values give false.
			return (new Boolean(o.toString())).booleanValue();
		}
		return false;
	}

	/**
	 * Return a cursor on the underlying data object.
	 * Note that the cursor is not this Values object's enumeration.
	 * @see IData
	 */
	public IDataCursor getCursor()
	{
		return data.getCursor();
	}

	/**
	 * Return a keyed cursor on the underlying data object.
	 * Note that the cursor is not this Values object's enumeration.
	 * @see IData
	 */
	public IDataHashCursor getHashCursor()
	{
		return data.getHashCursor();
	}

	/**
	 * Return a hash string to reference this object.
	 * Currently derived from the object's hashCode.
	 */
	public String getHashId()
	{
		return Integer.toString(this.hashCode());
	}

	/**
	 * Return the underlying IData object.
	 */
	public IData getIData()
	{
		return data;
	}

	/**
	 * Return an indexed cursor on the underlying data object.
	 * Note that the cursor is not this Values object's enumeration.
	 * @see IData
	 */
	public IDataIndexCursor getIndexCursor()
	{
		return data.getIndexCursor();
	}

	/**
	 * Return int value.
	 * If the given value isn't an Integer object
	 * then the object's toString value is parsed.
	 * Returns -1 if no valid int value could be parsed.
	 * @param key the key to extract
	 * @return the value in the form of a int, -1 if
	 * a valid int can not be extracted
	 */
	public int getInt(String key)
	{
		return getInt(key, -1);
	}

	/**
	 * Return int value.
	 * If the given value isn't an Integer object
	 * then the object's toString value is parsed.
	 * Returns the provided default value if no valid int value could be parsed.
	 * @param key the key to extract
	 * @param def The default value to return.
	 * @return the value in the form of a int, def if
	 * a valid int can not be extracted
	 */
	public int getInt(String key, int def)
	{
		Object o = get(key);
		if (o == null) return def;
		try
		{
			// Any value goes through toString. "42" and Integer 42 both parse, while " 42" with
			// spaces or a Long outside int range yields def.
			return Integer.parseInt(o.toString());
		}
		catch(Exception e) { }
		return def;
	}

	/**
	 * getLastError method not implemented.
	 * Included to conform to IData interface.
	 * @return Always null
	 */
	public DataException getLastError()
	{
		return null;
	}

	/**
	 * Return long value.
	 * If the given value isn't an Long object
	 * then the object's toString value is parsed.
	 * Returns -1 if no valid long value could be parsed.
	 * @param key the key to extract
	 * @return the value in the form of a long, -1 if
	 * a valid long can not be extracted
	 */
	public long getLong(String key)
	{
		return getLong(key, -1);
	}

	/**
	 * Return long value.
	 * If the given value isn't an Long object
	 * then the object's toString value is parsed.
	 * Returns the provided default value if no valid long value could be parsed.
	 * @param key the key to extract
	 * @param def The default value to return
	 * @return the value in the form of a long, def if
	 * a valid long can not be extracted
	 */
	public long getLong(String key, long def)
	{
		Object o = get(key);
		if (o == null) return def;
		try
		{
			return Long.parseLong(o.toString());
		}
		catch(Exception e) { }
		return def;
	}

	/**
	 * Return the object at the given node path.
	 * @param name the slash-delimited key path to follow to find the node.
	 * The target node may be an Object array, in which case the node and index should be
	 * specified as: node[index] e.g.
	 * <pre>
	 *         Object oNode = vRoot.getNode("something/other[0]/outer[2]");
	 * </pre>
	 */
	public Object getNode(String name)
	{
		if ((name == null) || (name.length() == 0))
		{
			return null;
		}
		// StringTokenizer skips empty segments, so "a//b" and "/a/b/" resolve the same as "a/b".
		StringTokenizer st = new StringTokenizer(name, "/");
		Values nextVal = this;
		Object next = null;
		while (st.hasMoreTokens())
		{
			int index = -1;
			String t = st.nextToken();
			int iPos = 0;
			// Brackets count only after at least one character, so "[2]" alone is a plain key. A
			// missing ']' or a non-numeric index throws from substring or parseInt.
			if ((iPos = t.indexOf('[')) > 0)
			{
				int iePos = t.indexOf(']', iPos);
				index = Integer.parseInt(t.substring(iPos+1, iePos));
				t = t.substring(0, iPos);
			}
			next = nextVal.get(t);
			if (next == null) return null;
			// The index applies only when the node is an Object[], and a Values[] qualifies. On
			// any other node the index is ignored.
			if ((next instanceof Object[]) && (index>=0))
			{
				next = ((Object[])next)[index];
			}
			// The walk ends at the first node that is not a Values and returns it even if segments
			// remain. For "a/b/c" with a String at "a", that String is returned.
			if (!(next instanceof Values))
			{
				return next;
			}
			nextVal = (Values)next;
		}
		return next;
	}

	/**
	 * Get a guaranteed-non-empty string, or null.
	 * @param key the key to a string value
	 * @return value if present and not an empty string, null otherwise
	 */
	public String getNonEmptyString(String key)
	{
		// The string is trimmed first, so a whitespace-only value also becomes null.
		String s = getTrimmedString(key);
		if ((s!= null) && (s.length()==0)) s = null;
		return s;
	}

	/**
	 * Retrieve the object with the given name from the "private" data area.
	 * Note that private data is not part of the actual values list of this object,
	 * and will only be copied using Values.copyPrivateDataFrom(that). For rapidly-created objects
	 * or objects that usually have no reason to create private data, special-purpose fields in a
	 * Values subclass are preferrable.
	 * Private data is provided as a full subsystem for objects that need key-based private storage.
	 * @param key the key to the "private" data object desired.
	 */
	public Object getPrivate(String key)
	{
		if (privData == null) return null;
		else return privData.get(key);
	}

	/**
	 * Return a shared cursor on the underlying data object.
	 * Note that the cursor is not this Values object's enumeration.
	 * @see IData
	 */
	public IDataSharedCursor getSharedCursor()
	{
		return data.getSharedCursor();
	}

	/**
	 * Get the current sort reference key, which by default is "name".
	 * @return Name of the current sort reference key
	 */
	public String getSortKey()
	{
		return sortKey;
	}

	/**
	 * Get the current sort reference key value, which would be a string.
	 * @return Value of the current sort reference key, or null if
	 * no reference key or key value is present.
	 */
	public String getSortKeyValue()
	{
		Object o = get(sortKey);
		// Only String values count. A numeric sort key value is treated as missing, and compare
		// then returns 0.
		if (o instanceof String) return (String)o;
		return null;
	}

	/**
	 * Convert a matching object to String, if possible.
	 * @param key The key of the object to return, as String
	 */
	public String getString(String key)
	{
		Object o = get(key);
		if (o instanceof String) return (String)o;
		if (o == null) return null;
		return o.toString();
	}

	/**
	 * Convert a matching object to a String[], if possible.
	 * @param key the key to a String[] value
	 * @return value if present and valid, null otherwise
	 */
	public String[] getStringArray(String key)
	{
		Object o = get(key);
		if (o instanceof String[]) return (String[])o;

		return null;
	}

	/**
	 * Convert a matching object to a String[][], if possible.
	 * @param key the key to a String[][] value
	 * @return value if present and valid, null otherwise
	 */
	public String[][] getStringTable(String key)
	{
		Object o = get(key);
		if (o instanceof String[][]) return (String[][])o;

		return null;
	}

	/**
	 * Return a tree cursor on the underlying data object.
	 * Note that the cursor is not this Values object's enumeration.
	 * @see IData
	 */
	public IDataTreeCursor getTreeCursor()
	{
		return data.getTreeCursor();
	}

	/**
	 * Get a trimmed string, even if
	 * using a non-string object.
	 * @param key the key to the string value
	 * @return the trimmed string, or null if no value is present
	 */
	public String getTrimmedString(String key)
	{
		String s = getString(key);
		return ((s==null) ? s : s.trim());
	}

	/**
	 * Retrieve an object value.
	 * Implemented by calling get(vn) to conform to IData.
	 * @param vn Value key of object to return
	 */
	public Object getValue(String vn)
	{
		return get(vn);
	}

	/**
	 * Return the key values for this object
	 */
	public synchronized String[] getValueKeys()
	{
		Vector keyList = new Vector(this.size());
		Enumeration e = this.keys();
		while (e.hasMoreElements())
			keyList.addElement(e.nextElement());
		String[] s = new String[keyList.size()];
		keyList.copyInto(s);
		return s;
	}

	/**
	 * Return a Values object corresponding to a matching object, if possible.
	 */
	public Values getValues(String key)
	{
		Object o = get(key);
		if (o instanceof Values)
			return (Values)o;
		return null;
	}

	/**
	 * Return a Values array corresponding to a matching object, if possible.
	 */
	public Values[] getValuesArray(String key)
	{
		Object o = get(key);
		if (o instanceof Values[])
			return (Values[])o;
		if (o instanceof Table)
			return ((Table)o).getValues();
		return null;
	}

	/**
	 * Test for an empty object
	 * @return true if this Values object is empty
	 */
	public boolean isEmpty()
	{
		return (this.size()==0);
	}

	/**
	 * Tell whether or not the underlying IData is a
	 * shared or static implementation.
	 */
	public boolean isSharedData()
	{
		return false;
	}

	/**
	 * Provide an enumeration of this object's keys.
	 * @return An enumeration containing the keys for this object.
	 */
	public synchronized Enumeration keys()
	{
		return new IDataKeyEnumerator(data.getCursor());
	}

	/**
	 * Recursing soft comparison for values objects.
	 * Compares values objects of equivalent structure,
	 * even if different types.
	 */
	private boolean match(Object o1, Object o2)
	{
		// Two nulls match. A null never matches a non-null value.
		if ((o1 == null) || (o2 == null)) return (o1 == o2);
		if (o1 == o2) return true;
		// Codable and portable values are turned into their IData or Values form before the class
		// test. A ValuesCodable can then equal the Values it produces, and the comparison recurses
		// through Values.equals.
		if (!(o1 instanceof IData))
		{
			if (o1 instanceof ValuesCodable)
			{
				o1 = ((ValuesCodable) o1).getValues();
			}
			else if (o1 instanceof IDataCodable)
			{
				o1 = ((IDataCodable) o1).getIData();
			}
			else if (o1 instanceof IDataPortable)
			{
				o1 = ((IDataPortable) o1).getAsData();
			}
		}
		if (!(o2 instanceof IData))
		{
			if (o2 instanceof ValuesCodable)
			{
				o2 = ((ValuesCodable) o2).getValues();
			}
			else if (o2 instanceof IDataCodable)
			{
				o2 = ((IDataCodable) o2).getIData();
			}
			else if (o2 instanceof IDataPortable)
			{
				o2 = ((IDataPortable) o2).getAsData();
			}
		}
		// Classes must match exactly, not by instanceof. An Integer never matches a Long, and a
		// Values never matches a plain IData of another class even when both hold the same
		// entries.
		if (o1.getClass() != o2.getClass()) return false;
		else
		{
			if (o1 instanceof Object[])
			{
				if (!(o2 instanceof Object[])) return false;
				return match((Object[])o1, (Object[])o2);
			}
			else if (o1 instanceof Vector)
			{
				if (!(o2 instanceof Vector)) return false;
				Vector v1 = (Vector)o1;
				Vector v2 = (Vector)o2;
				if (v1.size() != v2.size()) return false;

				Enumeration e1 = v1.elements();
				Enumeration e2 = v2.elements();
				int ctr=0;
				while (e1.hasMoreElements())
				{
					if (!match(e1.nextElement(), e2.nextElement()))
					{
						return false;
					}
					ctr++;
				}
				return true;
			}
			else if (o1 instanceof List)
			{
				if (!(o2 instanceof List)) return false;
				List v1 = (List)o1;
				List v2 = (List)o2;
				if (v1.size() != v2.size()) return false;

				Enumeration e1 = v1.elements();
				Enumeration e2 = v2.elements();
				int ctr=0;
				while (e1.hasMoreElements())
				{
					if (!match(e1.nextElement(), e2.nextElement()))
					{
						return false;
					}
					ctr++;
				}
				return true;
			}
			else
			{
				return o1.equals(o2);
			}
		}
	}

	/**
	 * Recursing soft comparison for arrays of values objects
	 */
	private boolean match(Object[] a1, Object[] a2)
	{
		if (a1.length != a2.length) return false;
		for (int i=0; i < a1.length; i++)
		{
			if (!match(a1[i], a2[i])) return false;
		}
		return true;
	}

	/**
	 * Add an object to the end of this object.
	 * The given value will be added at the end of the list,
	 * with an automatically-generated key value of '__<int>', where int
	 * is a sequential nonnegative integer starting at zero.
	 * Auto-generated keys will not be added to the "private" data area.
	 * @param value Object to add.
	 * @return The previous value with the generated key, or null
	 */
	public Object put(Object value)
	{
		// Generated keys run "__0", "__1", and so on. The counter never goes down and remove does
		// not reset it. If a key such as "__3" already exists, its value is replaced rather than
		// appended, and the old value is returned.
		return put(new StringBuffer("__").append(nextNum++).toString(), value);
	}

	/**
	 * Set an object value with an int value, with conversion to string.
	 * Calls put(key, Integer.toString(value)). For more versatile access
	 * to values of presumed numeric type, see the getLong(...)
	 * and getInt(...) methods.
	 * @param key the desired key of the new or replacement object
	 * @param value the object to add to this object
	 */
	public Object put(String key, int value)
	{
		// The number is stored as a String, so get returns a String and getInt parses it back.
		return put(key, Integer.toString(value));
	}

	/**
	 * Set an object value with a long value, with conversion to string.
	 * Calls put(key, Long.toString(value)). For more versatile access
	 * to values of presumed numeric type, see the getLong(...)
	 * and getInt(...) methods.
	 * @param key the desired key of the new or replacement object
	 * @param value the object to add to this object
	 */
	public Object put(String key, long value)
	{
		return put(key, Long.toString(value));
	}

	/**
	 * Set an object value, of the given key.
	 * If an object with the given key is already present, it will be replaced.
	 * If no existing object is present with the given key, a new entry
	 * will be added to the end of the list.
	 * @param key the desired key of the new or replacement object
	 * @param value the object to add to this object
	 * @return the replaced value, or null if the key was new
	 */
	public synchronized Object put(String key, Object value)
	{
		// Null keys are rejected. Null values are stored as given.
		if (key==null) throw new IllegalArgumentException("Data key is null");
		IDataCursor item = data.getCursor();
		if (!item.first(key)) /* key no good, add at end */
		{
			// A new key goes after the last entry, so entries keep insertion order. Replacing an
			// existing key keeps its position.
			item.last();
			item.insertAfter(key, value);
			item.destroy();
			return null;
		}
		else
		{
			Object res = item.getValue(); /* save old value */
			item.setValue(value);
			item.destroy();
			return res;
		}
	}

	/**
	 * Put the given value at the given node location.
	 * Optionally create a new Values if necessary.
	 * @see #getNode(String)
	 */
	public Object putNode(String name, Object value)
	{
		if ((name == null) || (name.length() == 0))
		{
			return null;
		}
		StringTokenizer st = new StringTokenizer(name, "/");
		Values nextVal = this;
		Object next = null;
		while (st.hasMoreTokens())
		{
			int index = -1;
			boolean array = false;
			String t = st.nextToken();
			int iPos = 0;
			// The last segment is stored as it stands, so a trailing "[n]" is not parsed. "a/b[0]"
			// stores under the literal key "b[0]" in a.
			if (!st.hasMoreTokens())
			{
				nextVal.put(t, value);
				break;
			}
			if ((iPos = t.indexOf('[')) > 0)
			{
				array = true;
				int iePos = t.indexOf(']', iPos);
				index = Integer.parseInt(t.substring(iPos+1, iePos));
				t = t.substring(0, iPos);
			}
			next = nextVal.get(t);
			if (next == null)
			{
				if (array)
				{
					// Room up to the index, with a new node in its slot to descend into.
					next = new Values[Math.max(0, index + 1)];
					if (index >= 0)
						((Values[])next)[index] = new Values();
				}
				else
				{
					next = new Values();
				}
				// A missing intermediate node is stored before descending, so the final put lands
				// inside the tree reachable from this object.
				nextVal.put(t, next);
			}
			if ((next instanceof Object[]) && (index>=0))
			{
				next = ((Object[])next)[index];
			}
			// An existing intermediate that is not a Values, or a null array slot, ends the walk.
			// The value is not stored and that node is returned.
			if (!(next instanceof Values))
			{
				return next;
			}
			nextVal = (Values)next;
		}
		// After a store, the result is the last intermediate node, or null for a one-segment path,
		// not the value that was replaced.
		return next;
	}

	/**
	 * Remove the list item with matching key.
	 * @param key Key of the object to remove
	 * @return the removed value, or null if the key was not present
	 */
	public synchronized Object remove(String key)
	{
		   IDataCursor item = data.getCursor();

		   if (!item.first(key)) { item.destroy(); return null; }
		   Object res = item.getValue(); /* save old value */
		   item.delete();
		   item.destroy();
		   return res;
	}

	/**
	 * Remove an object from the private data area.
	 * @param key the key of the private object to remove
	 */
	public void removePrivate(String key)
	{
		if (privData != null) privData.remove(key);
	}

	/**
	 * Rename an existing key. If the new key already exists, that entry is removed first.
	 * @param oldkey Old name of the target key
	 * @param newkey Desired new name of the key
	 */
	public synchronized void renameKey(String oldkey, String newkey)
	{
		IDataCursor oldCursor = data.getCursor();
		IDataCursor newCursor = data.getCursor();

		// The target key is deleted before renaming so that two entries never share newkey. It is
		// deleted even when oldkey is absent.
		if (((newkey == null) || !newkey.equals(oldkey)) && newCursor.first(newkey)) newCursor.delete();
		if (oldCursor.first(oldkey)) oldCursor.setKey(newkey);
		oldCursor.destroy();
		newCursor.destroy();
	}

	/**
	 * Set error mode of this object.
	 * Not implemented; included to conform to IData interface.
	 * @param m error mode, ignored
	 */
	public void setErrorMode(int m)
	{
		// do nothing
	}

	/**
	 * Set a private data object with the given key, in the "private" data area.
	 * Note that private data is not part of the actual values list of this object;
	 * it is retained only when copying with Values.copyFrom or Values.copyPrivateDataFrom.
	 * For rapidly-created objects that will usually have no private data, special-purpose fields
	 * in a Values subclass are preferrable.
	 * @param key the desired key of the new or replacement object
	 * @param val the object to add to this object
	 */
	public void setPrivate(String key, Object val)
	{
		if (privData == null) privData = new Hashtable(3);
		privData.put(key, val);
	}

	/**
	 * Set a new sort reference key, which by default is "name".
	 * @param key Name of the new sort reference key
	 */
	public void setSortKey(String key)
	{
		sortKey = key;
	}

	/**
	 * Set an object value.
	 * Implemented by calling put(vn, value) to conform to IData.
	 * @param vn Value key of object to set
	 * @param value Object to set
	 */
	public void setValue(String vn, Object value)
	{
		put(vn, value);
	}

	/**
	 * Return the size of a Values object.
	 * For list objects this is the number of values,
	 * for any other object this is the number of keys.
	 * Hence for values objects, 0 is always no contents.
	 * @return Size of this object
	 */
	public synchronized int size()
	{
		IDataIndexCursor cursor = data.getIndexCursor();
		int ret = cursor.count();
		cursor.destroy();
		return ret;
	}

	/**
	 * Return a sorted enumeration of this object's keys.
	 * Use with caution on large objects, can be memory-intensive.
	 */
	public synchronized Enumeration sortedKeys()
	{
		return new SortedValuesEnumerator(this.getValueKeys());
	}

	/** Return a comprehensive string representation of this object
	 */
	public synchronized String toString()
	{
		// Guards against a Values that contains itself, directly or through nested values. A
		// nested visit prints a marker instead of recursing forever.
		if (this.recurse_flag)
		{
			return " >>> Values object recursed <<< ";
		}
		this.recurse_flag = true;

		StringBuffer sb = new StringBuffer(" >>>");
		Enumeration e = this.keys();
		while (e.hasMoreElements())
		{
			String key = (String)e.nextElement();
			Object val = this.get(key);

			// debug is a constant false, so arrays are always expanded per element. Two strings
			// print as "[0]x,[1]y".
			if ((!this.debug) && (val instanceof Object[]))
			{
				Object[] v = (Object[]) val;
				StringBuffer ab = new StringBuffer();
				for (int j = 0; j < v.length; j++)
				{
					ab.append(
						new StringBuffer("[").append(j).append("]").
						append(	valuesString(v[j]) ).append((j<v.length-1) ? "," : "").toString() );
				}
				val = ab.toString();
			}

			sb.append(new StringBuffer(String.valueOf(key)).append("=").append(valuesString(val)).append(e.hasMoreElements() ? ", " : "").toString());
		}
		sb.append("<<< ");
		this.recurse_flag = false;
		return sb.toString();
	}

	/**
	 * Return a representation of a given IData object as a Values object.
	 * If the object is already a Values object, no wrapping is done,
	 * but if it is just an IData object, it is wrapped.
	 * Note that this creates a shared representation, not a copy.
	 */
	public static Values use(IData data)
	{
		if ((data instanceof Values) || (data == null))
		{
			return ((Values)data);
		}
		return new Values(data);
	}

	/** Unwraps codable and portable objects to their IData form for string output. */
	private Object	valuesString(Object o)
	{
		if (!(o instanceof IData))
		{
			if (o instanceof IDataCodable)
			{
				o = ((IDataCodable) o).getIData();
			}
			else if (o instanceof IDataPortable)
			{
				o = ((IDataPortable) o).getAsData();
			}
		}
		return o;
	}

	/**
	 * Replaces a stored IData with a Values view of the same data, and an IData[] with a new
	 * Values[] whose slots view the same elements. get(String) calls this on every read, so
	 * callers see Values even when a plain IData was stored. Each call builds a fresh wrapper, so
	 * two reads of one key need not return the same object.
	 */
	private Object wrap(Object data)
	{
		Object ret = data;
		if ((data instanceof Values)
			|| (data instanceof Values[]))
		{
			ret = data;
		}
		else
		{
			if (data instanceof IData)
			{
				ret = Values.use((IData)data);
			}
			else if (data instanceof IData[])
			{
				IData[] iArray = (IData[])data;
				// The array is new, so assigning into a returned Values[] slot does not change the
				// IData[] held in the data. Null slots stay null, because Values.use(null) returns
				// null.
				Values [] vArray = new Values[iArray.length];
				for (int i=0; i<iArray.length; i++)
				{
					vArray[i] = Values.use(iArray[i]);
				}
				ret = vArray;
			}
		}
		return ret;
 	}

	/**
	 * Attempt a recursive conversion of all IData objects to Values puts on any/every object.
	 * Conversion occurs on Object[] and Vector subobjects, other objects
	 * may or may not be included.
	 */
	public static Object wrapIData(Object data)
	{
		// A Values[] is also an IData[], so this early return keeps it from being copied again.
		if ((data instanceof Values) || (data instanceof Values[]))
		{
			return data;
		}
		if (data instanceof IData)
		{
			return Values.use((IData)data);
		}
		if (data instanceof IData[])
		{
			IData[] old = (IData[])data;
			Values[] obj = new Values[old.length];
			for (int i=0; i < old.length; i++)
			{
				obj[i] = Values.use(old[i]);
			}
			return obj;
		}
		// This branch edits the caller's array in place, unlike the IData[] branch above, which
		// returns a new Values[]. Keep the IData[] test first, because an IData[] is also an
		// Object[].
		if (data instanceof Object[])
		{
			Object[] old = (Object[])data;
			for (int i=0; i < old.length; i++)
			{
				old[i] = wrapIData(old[i]);
			}
			return old;
		}
		if (data instanceof Vector) // Vector elements are replaced in place
		{
			Object o1, o2;
			Vector v = (Vector)data;
			// Size is read once. Elements are replaced in place only when wrapping changed them.
			int size = v.size();
			for (int i=0; i < size; i++)
			{
				o1 = v.elementAt(i);
				o2 = wrapIData(o1);
				if (o1 != o2) v.setElementAt(o2, i);
			}
			return data;
		}
		return data;
	}
}
