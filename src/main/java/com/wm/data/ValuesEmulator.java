package com.wm.data;

import com.wm.util.Values;

import java.util.Enumeration;
import java.util.Vector;

public class ValuesEmulator
{
	/**
	 * Enumerates the values of the given IData.
	 */
	public static Enumeration elements(IData data)
	{
		return new ValuesEmulatorValueEnumerator(data.getCursor());
	}

	/**
	 * Equivilent to DataCursor.first(String) then DataCursor.getValue().
	 */
	public static Object get(IData pipeline, String key)
	{
		// The cursor is destroyed on both paths. A null result means either a missing key or a
		// stored null.
		Object val = null;
		IDataCursor item = pipeline.getCursor();

		if (item.first(key))
		{
			val = item.getValue();
		}
		item.destroy();
		return val;
	}

	/**
	 * Get the value of the given key as a boolean value.
	 */
	public static boolean getBoolean(IData pipeline, String key)
	{
		Object o = get(pipeline, key);

		if (o instanceof Boolean)
		{
			return ((Boolean)o).booleanValue();
		}
		if (o instanceof String)
		{
			// Only "true", in any case, gives true. Any other text, or a non-String non-Boolean
			// value, gives false.
			return new Boolean(o.toString()).booleanValue();
		}
		return false;
	}

	/**
	 * Shortcut for DataCursor.first(String) and parsing its value as an
	 * integer; -1 if the key is missing or not a number.
	 */
	public static int getInt(IData pipeline, String key)
	{
		return getInt(pipeline, key, -1);
	}

	/**
	 * Shortcut for DataCursor.first(String) and parsing its value as an
	 * integer. Additionally, provide a default value.
	 */
	public static int getInt(IData pipeline, String key, int def)
	{
		Object o = get(pipeline, key);

		if (o == null)
			return def;
		else
		{
			try
			{
				// Works through toString, so an MInteger or "42" parses, while "4.5" or an
				// out-of-range number returns def.
				return Integer.parseInt(o.toString());
			}
			catch (Exception e)
			{
				return def;
			}
		}
	}

	/**
	 * Return an array of all the keys in the given IData.
	 */
	public static String[] getKeys(IData data)
	{
		// Duplicate keys appear once, in order of first occurrence.
		ValuesEmulatorKeysEnumerator enumerator = new ValuesEmulatorKeysEnumerator(data.getCursor());
		Vector v = new Vector();
		while (enumerator.hasMoreElements())
			v.addElement((String)enumerator.nextElement());
		String[] keyList = new String[v.size()];
		v.copyInto(keyList);
		return keyList;
	}

	/**
	 * Equivilent to DataCursor.first(String) then DataCursor.getValue() with
	 * it being cast to a String. If the length is empty, null will be
	 * returned.
	 */
	public static String getNonEmptyString(IData pipeline, String key)
	{
		String s = getString(pipeline, key);
		if (s != null)
		{
			// The trimmed text is returned, and whitespace-only text counts as empty.
			s = s.trim();
			if (s.length() == 0)
				s = null;
		}
		return s;
	}

	/**
	 * Equivilent to DataCursor.first(String) then DataCursor.getValue() with
	 * it being cast to a String.
	 */
	public static String getString(IData pipeline, String key)
	{
		Object o = get(pipeline, key);
		// Non-strings are converted, so an MInteger holding 5 gives "5".
		if (!(o instanceof String) && (o != null))
			o = o.toString();
		return (String)o;
	}

	/**
	 * Equivilent to DataCursor.first(String) then DataCursor.getValue() with
	 * it being cast to a String[].
	 */
	public static String[] getStringArray(IData pipeline, String key)
	{
		Object o = get(pipeline, key);
		if (o instanceof String[])
			return (String[])o;
		else
			return null;
	}

	/**
	 * Equivilent to DataCursor.first(String) then DataCursor.getValue() with
	 * it being cast to a Values.
	 */
	public static Values getValues(IData pipeline, String key)
	{
		Object o = get(pipeline, key);
		if (o instanceof Values)
			return (Values)o;
		else
			return null;
	}

	/**
	 * Enumerates the keys of the given IData.
	 */
	public static Enumeration keys(IData data)
	{
		return new ValuesEmulatorKeysEnumerator(data.getCursor());
	}

	/**
	 * Equivilent to DataCursor.first(String), DataCursor.setValue(Object), or
	 * DataCursor.insertAfter(String, Object) with an integer value.
	 */
	public static Object put(IData pipeline, String key, int value)
	{
		return put(pipeline, key, new MInteger(value));
	}

	/**
	 * Equivilent to DataCursor.first(String), DataCursor.setValue(Object), or
	 * DataCursor.insertAfter(String, Object) with an Object value.
	 */
	public static Object put(IData pipeline, String key, Object value)
	{
		IDataCursor item = pipeline.getCursor();
		// Only the first matching pair is replaced. A missing key is appended at the end, and null
		// is returned.
		if (!item.first(key))
		{
			item.last();
			item.insertAfter(key, value);
			item.destroy();
			return null;
		}
		else
		{
			Object res = item.getValue();
			item.setValue(value);
			item.destroy();
			return res;
		}
	}

	/**
	 * Equivilent to DataCursor.first(String), DataCursor.setValue(Object), or
	 * DataCursor.insertAfter(String, Object) with an Object value.
	 */
	public static Object put(IDataCursor item, String key, Object value)
	{
		// The caller keeps ownership of the cursor, which is left on the pair written.
		if (!item.first(key))
		{
			item.last();
			item.insertAfter(key, value);
			return null;
		}
		else
		{
			Object res = item.getValue();
			item.setValue(value);
			return res;
		}
	}

	/**
	 * Equivilent to DataCursor.first(String), DataCursor.getValue(),
	 * DataCursor.delete().
	 */
	public static Object remove(IData pipeline, String key)
	{
		IDataCursor item = pipeline.getCursor();
		if (!item.first(key))
		{
			item.destroy();
			return null;
		}
		Object res = item.getValue();
		// Only the first matching pair is removed; later duplicates stay.
		item.delete();
		item.destroy();
		return res;
	}

	/**
	 * Equivilent to iterating through the keys and counting them.
	 */
	public static int size(IData data)
	{
		int ret = 0;
		IDataCursor cursor = data.getCursor();
		// Every pair is counted, duplicates included, so this can exceed getKeys(data).length.
		while (cursor.next())
			ret++;
		cursor.destroy();
		return ret;
	}
}
