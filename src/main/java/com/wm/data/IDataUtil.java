package com.wm.data;

import com.wm.util.List;
import com.wm.util.coder.DeepCloneReferenceManager;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.IDataCodable;
import com.wm.util.sort.QuickSort;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Contains utility methods for IData.
 */
public class IDataUtil {
	
	/**
	 * Structural equality used by equals(IData, IData) for each value. It recurses into arrays,
	 * Vectors, Lists and nested IData. Two nulls are equal, and one null against a non-null is
	 * unequal.
	 */
	private static boolean _equals(Object o1, Object o2) {
		if (o1 != null && o2 != null) {
			// Object[][] is tested before Object[] because every Object[][] is also an Object[].
			// Reordering these branches changes which comparison runs.
			if (o1 instanceof Object[][]) {
				if (!(o2 instanceof Object[][]))
					return false;
				Object[][] oo1 = (Object[][]) o1;
				Object[][] oo2 = (Object[][]) o2;
				if (oo1.length != oo2.length)
					return false;
				if (oo1.length != oo2.length)
					return false;
				for (int j = 0; j < oo1.length; j++) {
					if (oo1[j].length != oo2[j].length)
						return false;
					for (int i = 0; i < oo1[j].length; i++)
						if (!_equals(oo1[j][i], oo2[j][i]))
							return false;
				}
				return true;
			}
			if (o1 instanceof Object[]) {
				if (!(o2 instanceof Object[]))
					return false;
				Object[] oo1 = (Object[]) o1;
				Object[] oo2 = (Object[]) o2;
				if (oo1.length != oo2.length)
					return false;
				for (int i = 0; i < oo1.length; i++)
					if (!_equals(oo1[i], oo2[i]))
						return false;
				return true;
			}
			// IData may be compared against IDataCodable and IDataPortable
			// values by converting them to IData first
			if (o1 instanceof IData) {
				// IDataCodable is tried before IDataPortable, so a value implementing both is
				// compared through getIData().
				if (o2 instanceof IDataCodable) {
					return equals((IData) o1, ((IDataCodable) o2).getIData());
				}
				if (o2 instanceof IDataPortable) {
					return equals((IData) o1, ((IDataPortable) o2).getAsData());
				}
				if (o2 instanceof IData) {
					return equals((IData) o1, (IData) o2);
				}
				// An IData against any other kind of value, such as a String, is always unequal.
				return false;
			}

			if (o1 instanceof Vector) {
				if (!(o2 instanceof Vector))
					return false;
				Vector v1 = (Vector) o1;
				Vector v2 = (Vector) o2;
				if (v1.size() != v2.size())
					return false;
				// The sizes were checked first, so e2 cannot run out before e1.
				Enumeration e1 = v1.elements();
				Enumeration e2 = v2.elements();
				while (e1.hasMoreElements()) {
					if (!_equals(e1.nextElement(), e2.nextElement()))
						return false;
				}
				return true;
			}
			if (o1 instanceof List) {
				if (!(o2 instanceof List))
					return false;
				List v1 = (List) o1;
				List v2 = (List) o2;
				if (v1.size() != v2.size())
					return false;
				Enumeration e1 = v1.elements();
				Enumeration e2 = v2.elements();
				while (e1.hasMoreElements()) {
					if (!_equals(e1.nextElement(), e2.nextElement()))
						return false;
				}
				return true;
			}
			// Only reached when o1 is not an IData, since that branch already returned. IData,
			// IDataPortable and IDataCodable on the other side are all compared as IData.
			if (o1 instanceof IDataCodable) {
				if (o2 instanceof IData) {
					return equals(((IDataCodable) o1).getIData(), (IData) o2);
				} else if (o2 instanceof IDataPortable) {
					return equals(((IDataCodable) o1).getIData(),
							((IDataPortable) o2).getAsData());
				} else if (o2 instanceof IDataCodable) {
					return equals(((IDataCodable) o1).getIData(),
							((IDataCodable) o2).getIData());
				} else
					return false;
			}
			if (o1 instanceof IDataPortable) {
				if (o2 instanceof IData) {
					return equals(((IDataPortable) o1).getAsData(), (IData) o2);
				} else if (o2 instanceof IDataCodable) {
					return equals(((IDataPortable) o1).getAsData(),
							((IDataCodable) o2).getIData());
				} else if (o2 instanceof IDataPortable) {
					return equals(((IDataPortable) o1).getAsData(),
							((IDataPortable) o2).getAsData());
				} else
					return false;
			}
			// any other values
			return o1.equals(o2);
		}
		// true if both are null
		return (o1 == o2);
	}

	/**
	 * Constant indicating ascending direction.
	 * 
	 */
	public static final int DIRECTION_ASCENDING = 0;

	/**
	 * Constant indicating descending direction.
	 * 
	 */
	public static final int DIRECTION_DESCENDING = 1;

	static final boolean debug = false;
	static final boolean debugEquals = false;
	public static final int COMPARE_TYPE_COLLATION = 0;
	public static final int COMPARE_TYPE_NUMERIC = 1;
	public static final int COMPARE_TYPE_EQUALS = 2;
	public static final int COMPARE_TYPE_TIME = 3;

	/**
	 * Appends all data in the source IData to the destination IData.
	 * 
	 * @param src
	 *            The source IData.
	 * @param dst
	 *            The destination IData.
	 */
	public static void append(IData src, IData dst) {
		// Null arguments, or appending an IData to itself, leave dst unchanged.
		if (src == null || dst == null || src == dst)
			return;

		IDataCursor srcC = src.getCursor();
		IDataCursor dstC = dst.getCursor();

		// forces all entrys from 'src' to be added to the end of 'dest'
		dstC.last();
		// No key lookup is done, so keys already present in dst are not replaced. Entries arrive
		// in src order.
		while (srcC.next()) { // if src has any data
			dstC.insertAfter(srcC.getKey(), srcC.getValue());
		}

		// Both cursors are released only after the loop finishes.
		srcC.destroy();
		dstC.destroy();
	}

	/**
	 * Makes a clone of the source IData.
	 * 
	 * @param src
	 *            The source IData.
	 * @return a clone of the source IData, or null if a cloneable source
	 *         could not be cloned
	 */
	public static IData clone(IData src) {
		// A Cloneable source is copied through its public no-argument clone(). Any failure returns
		// null; there is no fallback to the entry-by-entry copy below.
		if (src instanceof Cloneable) {
			try {
				Method cloneMethod = src.getClass().getMethod("clone", null);
				return (IData) cloneMethod.invoke(src, null);
			} catch (Exception e) {
				return null;
			}
		}

		// In this path the values are shared with src, not copied. Use deepClone for nested data
		// that must be independent.
		IData clone = null;
		try { // try to create instance of same class
			// The source class's static create() is preferred. Without one, the default factory is
			// used, so the clone may be of a different class.
			Method create = src.getClass().getMethod("create", null);
			clone = (IData) create.invoke(null, null);
		} catch (Exception e) {
			clone = IDataFactory.create();
		}
		append(src, clone);
		return clone;
	}

	/**
	 * Checks to see if a value is in the IData. Uses
	 * Object.equals(java.lang.Object) if the first value is not null.
	 * 
	 * @param cursor
	 *            An IData cursor.
	 * @param value
	 *            The value to find in the IData. Can be a Java primitive.
	 * @return true if the value was found, false if the value was not found.
	 */
	public static boolean contains(IDataCursor cursor, Object value) {

		// This moves the caller's cursor, leaving it on the match or on the last entry. The
		// searched value's equals() decides a match, and a null value matches only a null entry.
		if (cursor.first()) {
			do {
				Object cursorValue = cursor.getValue();
				if (value != null && value.equals(cursorValue)) {
					return true;
				}
				if (value == null && cursorValue == null) {
					// value is null - null value
					return true;
				}
			} while (cursor.next());
		}

		return false;
	}

	/**
	 * Copies data from the source IData to the destination IData.
	 * 
	 * @param src
	 *            The source of the data.
	 * @param dst
	 *            The destination for the data.
	 */
	public static void copy(IData src, IData dst) {
		if (src == null || dst == null || src == dst)
			return;

		IDataCursor srcC = src.getCursor();
		IDataCursor dstC = dst.getCursor();

		// entries from 'src' are inserted after the first element of 'dest'
		dstC.first();
		// No key lookup is done, so keys already present in dst are not replaced.
		while (srcC.next()) {
			dstC.insertAfter(srcC.getKey(), srcC.getValue());
		}

		srcC.destroy();
		dstC.destroy();
	}

	/**
	 * Creates an IData from an array
	 * 
	 * @param data
	 *            An array of pairs, where data[i] is an array whose first
	 *            element is the key, and second element is the value
	 */
	public static IData create(Object[][] data) {
		IData nd = IDataFactory.create();
		IDataCursor idc = nd.getCursor();
		// Each row needs at least two elements, and elements beyond the second are ignored. A key
		// that is not a String throws ClassCastException. An empty array gives an empty IData.
		for (int i = 0; i < data.length; i++) {
			// since data[i][0] is an object, then really it should be a String,
			// so cast it in the insertAfter call below

			idc.insertAfter((String) data[i][0], data[i][1]);
		}
		idc.destroy();
		return nd;
	}

	/**
	 * Makes a deep clone of the source IData by encoding and decoding it.
	 * 
	 * @param src
	 * @return IData
	 * @throws IOException
	 */
	public static IData deepClone(IData src) throws IOException {
		IData clone = null;
		// 1024 is only the initial buffer capacity; the stream grows as needed.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
		DeepCloneReferenceManager dcrm = new com.wm.util.coder.DeepCloneReferenceManager();
		IDataBinCoder coder = new IDataBinCoder(dcrm);
		// Encoding and then decoding yields a clone that shares no object references with src. The
		// same coder, and so the same reference manager, serves both steps. An IOException skips
		// cleanup().
		coder.encode(baos, src);
		ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
		clone = coder.decode(bais);
		dcrm.cleanup();
		return clone;
	}

	/**
	 * <p>
	 * Checks to see whether two pipelines are equal. Keys must appear in the
	 * same order and match exactly; values are compared element by element.
	 * </p>
	 * 
	 * <p>
	 * Arrays, two-dimensional arrays, Vectors and Lists are compared element
	 * by element. IData, IDataCodable and IDataPortable values are compared
	 * as IData. All other values are compared with
	 * equals(java.lang.Object).
	 * </p>
	 * 
	 * @param d1
	 *            The first pipeline.
	 * @param d2
	 *            The second pipeline.
	 * @return true if two pipelines are functionally equal; false otherwise.
	 */
	public static boolean equals(IData d1, IData d2) {
		// Order-sensitive comparison: {a=1,b=2} and {b=2,a=1} are not equal. Keys are compared
		// case-sensitively.
		if (d1 == null || d2 == null)
			return (d1 == d2); // true if both null

		boolean ret = true;
		IDataCursor c1 = d1.getCursor();
		IDataCursor c2 = d2.getCursor();

		boolean b1 = c1.next();
		boolean b2 = c2.next();

		while (b1) {
			if (!b2) {
				// more data in list 1 than list 2!
				ret = false;
				break;
			}

			String k1 = c1.getKey();
			String k2 = c2.getKey();

			if (k2 == null || !k1.equals(k2)) {
				// cursor 1 un-equal to cursor 2
				ret = false;
				break;
			}

			Object o1 = c1.getValue();
			Object o2 = c2.getValue();

			// A pair of null values counts as equal and the walk moves on. A single null ends the
			// comparison as unequal.
			if (o1 == null || o2 == null) {
				if (o1 == o2) { // true if both null
					b1 = c1.next();
					b2 = c2.next();
					continue;
				} else {
					ret = false;
					break;
				}
			}

			if (!_equals(o1, o2)) {
				ret = false;
				break;
			}

			// Both cursors advance together. The loop continues only while both still have
			// entries.
			b1 = c1.next();
			b2 = c2.next();
			if (b1 != b2) {
				// one list ended before the other -- unequal lists then
				ret = false;
				break;
			}
		}
		// test for same length lists
		if (b2) {
			// more data in list 2 than list 1!
			ret = false;
		}

		c1.destroy();
		c2.destroy();
		return ret;
	}

	/**
	 * Retrieves a value from the IData that is associated with a key.
	 * 
	 * @param cursor
	 *            A cursor to the IData. This is derived by calling
	 *            IData.getCursor() from an existing IData object.
	 * @param key
	 *            - The key for which the cursor is searched. The search is
	 *            case-sensitive. Results are undefined for IData objects that
	 *            have keys that are identical except for case.
	 * @return The value associated with the key, or null if the key is not
	 *         found.
	 */
	public static Object get(IDataCursor cursor, String key) {
		// first(key) finds only the first entry with this key and leaves the cursor on it. put()
		// and remove() rely on that position. A missing key and a stored null both return null.
		Object value = null;
		if (cursor.first(key)) {
			value = cursor.getValue();
		}
		return value;
	}

	/**
	 * Retrieves the value associated with the key specified in cursor as a
	 * boolean Object.
	 * 
	 * @param cursor
	 *            - A cursor to the IData. This is derived by calling
	 *            IData.getCursor() on an existing IData object.
	 * @return A boolean value for the value associated with the key, or false
	 *         if the key has a null value.
	 */
	public static boolean getBoolean(IDataCursor idc) {
		// Reads the entry the cursor is on now. A String is true only for "true" in any case, so
		// "yes" or "1" give false. Null and any other type, such as MBoolean, give false.
		Object o = idc.getValue();

		if (o instanceof Boolean) { // if it's already a boolean
			return ((Boolean) o).booleanValue();
		} else if (o instanceof String) { // if it's a String
			return (new Boolean(o.toString())).booleanValue();
		}
		return false; // if it's something else
	}

	/**
	 * Retrieves a boolean value from an IData for a key.
	 * 
	 * @param cursor
	 *            - A cursor to the IData. This is derived by calling
	 *            IData.getCursor() from an existing IData object. The value
	 *            associated with the key in the IData must be of type boolean
	 *            or String.
	 * @return
	 *         <ul>
	 *         <li>If the value that is associated with the key is of Java type
	 *         boolean, this method returns the boolean primitive. The search is
	 *         case-sensitive. Results are undefined for IData objects that have
	 *         keys that are identically except for case.</li>
	 *         <li>If the value that is associated with the key is of type
	 *         String, checks to see if the value equalsIgnoreCase(String)
	 *         true.</li>
	 *         <li>All other cases return false.</li>
	 *         </ul>
	 */
	public static boolean getBoolean(IDataCursor cursor, String key) {
		Object value = get(cursor, key);

		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		} else if (value instanceof String) {
			return (new Boolean(value.toString())).booleanValue();
		}
		return false;
	}

	/**
	 * Retrieves the value associated with the key specified in dataSet as a
	 * boolean.
	 * 
	 * @param cursor
	 *            - A cursor to the IData. This is derived by calling
	 *            IData.getCursor() on an existing IData object. The value
	 *            associated with the key in the IData must be of type boolean
	 *            or String.
	 * @param key
	 *            - The key for which the cursor is searched. The search is
	 *            case-sensitive. Results are undefined for IData objects that
	 *            have keys that are identically except for case.
	 * @param defaultValue
	 *            - The default value to assign if the value associated with the
	 *            key is not of Java type boolean. This method returns this value
	 *            if the key does not exist in dataSet.
	 * @return
	 *         <ul>
	 *         <li>If the value that is associated with the key is of Java type
	 *         boolean, this method returns the boolean primitive.</li>
	 *         <li>If the value that is associated with the key is of type
	 *         String, checks to see if the value equalsIgnoreCase(String)
	 *         'true'.</li>
	 *         <li>All other cases return defaultValue.</li>
	 *         </ul>
	 */
	public static boolean getBoolean(IDataCursor cursor, String key,
			boolean defaultValue) {
		// defaultValue is used only for a missing key, a null value or a value that is neither
		// Boolean nor String. A String such as "abc" gives false even when defaultValue is true.
		Object value = get(cursor, key);
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue();

		if (value instanceof String)
			return (new Boolean(value.toString())).booleanValue();

		return defaultValue;
	}

	/**
	 * Retrieves the current value from an IData cursor as an IData object.
	 * 
	 * @param idc
	 *            - The cursor from which to get the value.
	 * @return The current value that is associated with the key in the IData
	 *         cursor, or null if the value is not an IData object.
	 */
	public static IData getIData(IDataCursor idc) {
		Object o = idc.getValue();

		// IDataCodable and IDataPortable values are not converted here, so they give null.
		if (o instanceof IData) { // if it's already an IData
			return (IData) o;
		}

		return null;
	}

	/**
	 * Retrieves an IData value that is associated with a key.
	 * 
	 * @param cursor
	 *            A cursor to the IData. This is derived by calling
	 *            IData.getCursor() from an existing IData object. The value
	 *            associated with the key in the IData must be of type IData.
	 * @param key
	 *            The key for which the cursor is searched. The search is
	 *            case-sensitive. Results are undefined for IData objects that
	 *            have keys that are identical except for case.
	 * @return
	 *         <ul>
	 *         <li>If the value that is associated with the key is of type
	 *         IData, this method returns an IData object.</li>
	 *         <li>If the value that is associated with the key is not of type
	 *         IData, returns null.</li>
	 *         </ul>
	 */
	public static IData getIData(IDataCursor cursor, String key) {
		Object value = get(cursor, key);
		if (value instanceof IData)
			return (IData) value;
		return null;
	}

	/**
	 * Retrieves an IData array value that is associated with a key.
	 * 
	 * @param cursor
	 *            A cursor to the IData. This is derived by calling
	 *            IData.getCursor() from an existing IData object. The value
	 *            associated with the key in the IData must be of type IData[].
	 * @param key
	 *            The key for which the cursor is searched. The search is
	 *            case-sensitive. Results are undefined for IData objects that
	 *            have keys that are identical except for case.
	 * @return
	 *         <ul>
	 *         <li>If the value that is associated with the key is of type
	 *         IData[], this method returns an IData array.</li>
	 *         <li>If the value that is associated with the key is not of type
	 *         IData[], returns null.</li>
	 *         </ul>
	 */
	public static IData[] getIDataArray(IDataCursor cursor, String key) {
		Object value = get(cursor, key);

		if (value instanceof IData[])
			return (IData[]) value;
		return null;
	}

	/**
	 * Retrieves an integer value associated with a cursor to the IData.
	 * 
	 * @param idc
	 *            - A cursor to the IData. This is derived by calling
	 *            IData.getCursor() from an existing IData object.
	 * @return The current value that is associated with the key in the IData, or
	 *         -1 if the value is not an integer.
	 */
	public static int getInt(IDataCursor idc) {
		// A stored -1 cannot be told apart from a missing or unparsable value.
		return getInt(idc, -1);
	}

	/**
	 * Retrieves an integer value associated with a cursor to the IData.
	 * 
	 * @param idc
	 *            - A cursor to the IData. This is derived by calling
	 *            IData.getCursor() from an existing IData object.
	 * @param defaultVal
	 *            - Value to return if the current value is not an integer.
	 * @return The current value that is associated with the key in the IData, or
	 *         defaultVal if the value is not an integer.
	 */
	public static int getInt(IDataCursor idc, int defaultVal) {
		Object o = idc.getValue();

		if (o == null) { // if it's null
			return defaultVal;
		}

		// The value's toString() is parsed, so both Integer 5 and "5" give 5. "5.0", " 5" and
		// numbers outside the int range give defaultVal.
		try { // try to convert. If there's an error, return defaultVal.
			return Integer.parseInt(o.toString());
		} catch (Exception e) {
			return defaultVal;
		}
	}

	/**
	 * Retrieves an integer value that is associated with a key.
	 * 
	 * @param cursor
	 *            A cursor to the IData. This is derived by calling
	 *            IData.getCursor() from an existing IData object.
	 * @param key
	 *            The key for which the cursor is searched. The search is
	 *            case-sensitive. Results are undefined for IData objects that
	 *            have keys that are identical except for case.
	 * @param defaultValue
	 *            If the value that is associated with the key is not of type
	 *            int, this method returns the defaultValue value.
	 * @return
	 *         <ul>
	 *         <li>If the value is null or the key is not found returns
	 *         defaultValue.</li>
	 *         <li>Otherwise this method attempts to do a parseInt of the
	 *         value's string form. If that fails, it returns
	 *         defaultValue.</li>
	 *         </ul>
	 */
	public static int getInt(IDataCursor cursor, String key, int defaultValue) {
		Object value = get(cursor, key);
		if (value == null)
			return defaultValue;

		try {
			// Only NumberFormatException is caught here. Values outside the int range, like
			// "3000000000", return defaultValue.
			return Integer.parseInt(value.toString());
		} catch (NumberFormatException e) {
			// nothing to do. return defaultValue
		}

		return defaultValue;
	}

	/**
	 * Retrieves an array of Object values that is associated with a key.
	 * 
	 * @param cursor
	 *            A cursor to the IData. This is derived by calling
	 *            IData.getCursor() from an existing IData object.
	 * @param key
	 *            The key for which the cursor is searched. The search is
	 *            case-sensitive. Results are undefined for IData objects that
	 *            have keys that are identical except for case.
	 * @return
	 *         <ul>
	 *         <li>If the value that is associated with the key is of type
	 *         Object[], this method returns an Object Array.</li>
	 *         <li>If the value that is associated with the key is not of type
	 *         Object[], returns null.</li>
	 *         </ul>
	 */
	public static Object[] getObjectArray(IDataCursor cursor, String key) {
		Object value = get(cursor, key);
		if (value instanceof Object[])
			return (Object[]) value;
		return null;
	}

	/**
	 * Retrieves a value from an IData cursor as a String.
	 * 
	 * @param idc
	 *            The cursor from which to get the value.
	 * @return
	 *         <ul>
	 *         <li>If the value that is associated with the key is of type
	 *         String, this method returns a String Object.</li>
	 *         <li>If the value is null, returns null.</li>
	 *         <li>All other cases uses the value.toString() method.</li>
	 *         </ul>
	 */
	public static String getString(IDataCursor idc) {
		Object o = idc.getValue();
		if (o instanceof String) { // if it's already a String
			return (String) o;
		} else if (o == null) { // if it's null
			return null;
		} else {
			// Non-String values are converted with toString(), for example Integer 7 becomes "7".
			return o.toString(); // otherwise toString it
		}

	}

	/**
	 * Retrieves a value that is associated with a key as a String.
	 * 
	 * @param cursor
	 *            A cursor to the IData. This is derived by calling
	 *            IData.getCursor() from an existing IData object.
	 * @param key
	 *            The key for which the cursor is searched. The search is
	 *            case-sensitive. Results are undefined for IData objects that
	 *            have keys that are identical except for case.
	 * @return
	 *         <ul>
	 *         <li>If the key is not found or the value is null returns
	 *         null.</li>
	 *         <li>If the value that is associated with the key is of type
	 *         String, this method returns a String Object.</li>
	 *         <li>All others use the value.toString() method.</li>
	 *         </ul>
	 */
	public static String getString(IDataCursor cursor, String key) {
		Object value = get(cursor, key);
		if (value instanceof String)
			return (String) value;

		if (value == null)
			return null;

		return value.toString();
	}

	/**
	 * Retrieves value(s) associated with a cursor as a String array.
	 * 
	 * @param idc
	 *            - A cursor to the IData. This is derived by calling
	 *            IData.getCursor() from an existing IData object.
	 * @return The current value(s) that are associated with the cursor as a
	 *         String array, or null if the values are not of type String[].
	 */
	public static String[] getStringArray(IDataCursor idc) {
		Object o = idc.getValue();
		String[] s = null;

		// No conversion is done. An array created as Object[], even if it holds only Strings, is
		// not a String[] and gives null.
		if (o instanceof String[]) {
			s = (String[]) o;
		}

		return s;
	}

	/**
	 * Retrieves a String [] value that is associated with a key.
	 * <ul>
	 * <li>If the key is not found or the value is null, this method returns
	 * null.</li>
	 * <li>If the value that is associated with the key is of type String [],
	 * this method returns a String array.</li>
	 * <li>All others return null.</li>
	 * </ul>
	 * 
	 * @param cursor
	 *            A cursor to the IData.
	 * @param key
	 *            The key for which the cursor is searched. The search is
	 *            case-sensitive.
	 * @return The array associated with the key, or null.
	 * @see #getStringTable(IDataCursor,String)
	 */
	public static String[] getStringArray(IDataCursor cursor, String key) {
		Object value = get(cursor, key);
		if (value instanceof String[])
			return (String[]) value;
		return null;
	}

	/**
	 * Retrieves value(s) associated with a cursor as a String table.
	 * 
	 * @param idc
	 *            - A cursor to the IData. This is derived by calling
	 *            IData.getCursor() from an existing IData object.
	 * @return The current value(s) that are associated with the cursor as a
	 *         String 2-dimensional array, or null if the values are not of type
	 *         String[][].
	 */
	public static String[][] getStringTable(IDataCursor idc) {
		Object o = idc.getValue();
		String[][] s = null;

		// No conversion is done. A table that is not created as String[][] gives null.
		if (o instanceof String[][]) {
			s = (String[][]) o;
		}

		return s;
	}

	/**
	 * Retrieves a String [] [] value that is associated with a key.
	 * <ul>
	 * <li>If the key is not found or the value is null, this method returns
	 * null.</li>
	 * <li>If the value that is associated with the key is of type String [][],
	 * this method returns a String table.</li>
	 * <li>All others return null.</li>
	 * </ul>
	 * 
	 * @param cursor
	 *            A cursor to the IData.
	 * @param key
	 *            The key for which the cursor is searched. The search is
	 *            case-sensitive.
	 * @return The table associated with the key, or null.
	 * @see #getStringArray(IDataCursor,String)
	 */
	public static String[][] getStringTable(IDataCursor cursor, String key) {
		Object value = get(cursor, key);
		if (value instanceof String[][])
			return (String[][]) value;
		return null;
	}

	/**
	 * Method main.
	 * 
	 * @param args
	 *            String[]
	 */
	public static void main(String[] args) {

		IData pipeline = IDataFactory.create();

		IDataCursor cursor = pipeline.getCursor();
		put(cursor, "a", "a");
		put(cursor, "b", "b");
		put(cursor, "c", "c");
		// put() replaces the existing "a", so "a" now holds "d" and keeps its first position.
		put(cursor, "a", "d");

		put(cursor, "d", "d");
		remove(cursor, "d");
		remove(cursor, null);

		// The int is stored as a String, and getInt parses it back to print 1232.
		put(cursor, "int", "1232");
		System.out.println(getInt(cursor, "int", -1));
		System.out.println(pipeline.toString());

		System.out.println(size(cursor));
	}

	/**
	 * Merges the data from a source IData to a destination IData. New elements
	 * from source are appended to destination. Existing elements from source
	 * replace the elements in destination.
	 * 
	 * @param src
	 *            The source for the data.
	 * @param dst
	 *            The destination for the data.
	 */
	public static void merge(IData src, IData dst) {
		if (src == null || dst == null || src == dst)
			return;

		IDataCursor srcC = src.getCursor();
		// A fresh cursor reports hasMoreData() only when src has at least one entry.
		if (!srcC.hasMoreData()) { // if NO src data... do nothing
			srcC.destroy();
			return;
		}

		IDataCursor dstC = dst.getCursor();
		// When dst is empty, all src entries are simply appended in src order.
		if (!dstC.first()) { // if no elements in dest, clone all src elements
								// into dst
			append(src, dst);
			dstC.destroy();
			return;
		}

		// we have data in src and dst, so lengthy comparision starts.
		// We must match keys in srcClone to keys in dst and replace their
		// values.
		// Entries of src whose keys are not in dst are appended afterwards.
		IData srcClone = clone(src);
		srcC = srcClone.getCursor();
		do {
			String key = dstC.getKey();
			// Each matched src entry is consumed. If dst holds "a" twice and src holds it once,
			// only the first dst "a" is replaced.
			if (srcC.first(key)) { // replace dst with src
				dstC.setValue(srcC.getValue());
				srcC.delete();
			}
		} while (dstC.next());
		dstC.destroy();
		srcC.destroy();
		append(srcClone, dst);
	}

	/**
	 * Puts a key into the IData with a specified value. If the key already
	 * exists the value is replaced with the new value, if the key doesn't
	 * exist, it is added after the last element.
	 * 
	 * @param cursor
	 *            A cursor to the IData. This is derived by calling
	 *            IData.getCursor () from an existing IData object.
	 * @param key
	 *            The name of the key to place into the data.
	 * @param value
	 *            The value to store at the key specified by the key parameter.
	 */
	public static void put(IDataCursor cursor, String key, Object value) {
		// Only the first entry with this key is replaced; later duplicates keep their values. The
		// cursor ends on the written entry.
		if (cursor.first(key)) {
			cursor.setValue(value);
		} else {
			// New keys always go after the current last entry.
			cursor.last();
			cursor.insertAfter(key, value);
		}
	}

	/**
	 * Puts a key into the IData with a specified int value, stored as a
	 * String. If the key already exists the value is replaced with the new
	 * value, if the key doesn't exist, it is added after the last element.
	 * 
	 * @param cursor
	 *            A cursor to the IData. This is derived by calling
	 *            IData.getCursor () from an existing IData object.
	 * @param key
	 *            The name of the key to place into the data.
	 * @param value
	 *            The value to store at the key specified by the key parameter.
	 */
	public static void putInt(IDataCursor cursor, String key, int value) {

		// Stored as a String, so 42 becomes "42", which getInt parses back.
		put(cursor, key, Integer.toString(value));
	}

	/**
	 * Removes the key and value associated with the key from the IData.
	 * 
	 * @param cursor
	 *            A cursor to the IData object. This is derived by calling
	 *            IData.getCursor() from an existing IData object.
	 * @param key
	 *            The key for which the cursor is searched. The search is
	 *            case-sensitive. Results are undefined for IData objects that
	 *            have keys that are identical except for case.
	 */
	public static void remove(IDataCursor cursor, String key) {
		// Only the first entry with this key is removed.
		if (cursor.first(key)) {
			cursor.delete();
		}
	}

	/**
	 * Returns the number of elements in the data object.
	 * 
	 * @param cursor
	 *            - A cursor to the IData. This is derived by calling
	 *            IData.getCursor() from an existing IData object.
	 * @return The total number of elements in the data object.
	 */
	public static int size(IDataCursor cursor) {
		// This walks every entry, so it is linear in size, and it leaves the cursor on the last
		// entry.
		int count = 0;

		if (cursor.first()) {
			do {
				count++;
			} while (cursor.next());
		}

		return count;
	}
	

	/**
	 * <p>
	 * Sorts an array of IData objects by the value of a key in each IData
	 * object.
	 * </p>
	 * 
	 * <p>
	 * The dataArray parameter contains references to the IData objects that are
	 * to be sorted. The key parameter contains the name of the key within each
	 * IData object that the sort method uses to do the sort.
	 * </p>
	 * 
	 * <p>
	 * The compareType parameter determines the type of compare operation that
	 * the sort method performs. There are two possible values:
	 * COMPARE_TYPE_COLLATION or COMPARE_TYPE_TIME.
	 * </p>
	 * 
	 * <ul>
	 * <li>COMPARE_TYPE_COLLATION
	 * <p>
	 * The string values of the key are sorted.
	 * </li>
	 * 
	 * <li>COMPARE_TYPE_TIME
	 * <p>
	 * The values are parsed with a SimpleDateFormat pattern and sorted by
	 * their time. A value that does not match the pattern causes a
	 * RuntimeException.
	 * </p>
	 * <p>
	 * If pattern is null, then this method uses a default pattern of
	 * MM/dd/yyyy hh:mm:ss a.
	 * </p>
	 * </li>
	 * </ul>
	 * 
	 * @param dataArray
	 *            The array to sort.
	 * @param key
	 *            The name of the key within each IData object.
	 * @param compareType
	 *            The type of sort to perform. Valid values include
	 *            COMPARE_TYPE_COLLATION and COMPARE_TYPE_TIME.
	 * @param pattern
	 *            If compareType equals COMPARE_TYPE_TIME, then the pattern
	 *            value specifies the Date format string (in Java
	 *            SimpleDateFormat format).
	 * @param reverse
	 *            if reverse is true, then the elements are sorted in descending
	 *            order; otherwise, ascending order is used.
	 * @return the sorted array of IData objects, or null if the array or key
	 *         is null, the compare type is not supported, or an element lacks
	 *         the key
	 * 
	 */
	public static IData[] sortIDataArrayByKey(IData[] dataArray, String key,
			int compareType, String pattern, boolean reverse) {
		// Null input returns null before anything is touched.
		if ((dataArray == null) || (key == null)) {
			return null;
		}
		String[] sArray;
		
		// Only collation and time are supported; COMPARE_TYPE_NUMERIC and COMPARE_TYPE_EQUALS
		// return null.
		if ((compareType != COMPARE_TYPE_COLLATION)
				&& (compareType != COMPARE_TYPE_TIME)) {
			return null;
		}
		SimpleDateFormat dateFormat = null;
		if (compareType == COMPARE_TYPE_TIME) {
			String timePattern;
			if (pattern == null) {
				timePattern = "MM/dd/yyyy hh:mm:ss a";
			} else {
				timePattern = pattern;
			}
			dateFormat = new SimpleDateFormat(timePattern);
		}
		
		IDataCursor idc;
		int arraySize = 0;
		int oriLen = dataArray.length;
		// First pass: every element must hold the key, otherwise null is returned before the array
		// is reordered. Entries whose value is non-null are counted.
		for (int i=0;i<oriLen;i++){
			idc = dataArray[i].getCursor();
			boolean found = idc.first(key);
			if (!found)
				return null;
			if (getString(idc) != null){
				arraySize++;
			}
		}
		
		sArray = new String[oriLen];
		// unNullArray holds only non-null values. sArray has one slot per element, and its slots
		// past arraySize stay null, so null-valued entries end up last before any reversal.
		String[] unNullArray = new String[arraySize];
		int sIndex = 0;
		for (int i=0;i<oriLen;i++){
			String tempString;
			idc = dataArray[i].getCursor();
			if (idc.first(key)){
				tempString = getString(idc);
			}else{
				tempString = null;
			}
			if (tempString != null){
				if (compareType == COMPARE_TYPE_TIME) {
					try {
						// Time values are replaced by their millisecond value written as a decimal
						// string.
						Date date = dateFormat.parse(tempString);
						long time = date.getTime();
						unNullArray[sIndex] = Long.toString(time);
					} catch (ParseException e) {
					}
					// A value that fails to parse stops the sort with a RuntimeException. The
					// array has not been reordered at this point.
					if (unNullArray[sIndex] == null ) {
						throw new RuntimeException(
								"Value dosen't match pattern.");
					}
				}
				else{
					unNullArray[sIndex] = tempString;
				}
				sIndex++;
			}
			idc.destroy();
		}
		
		if (compareType == COMPARE_TYPE_TIME)
			Arrays.sort(unNullArray, Comparator.comparingLong(Long::parseLong));
		else
			unNullArray = QuickSort.sort(unNullArray);
		System.arraycopy(unNullArray, 0, sArray, 0, arraySize);

		// find out the corresponding order of IData objects based on the
		// sorted string.

		for (int i = 0; i < sArray.length - 1; i++) {
			for (int j = i; j < sArray.length; j++) {
				String tempString;
				idc = dataArray[j].getCursor();
				if (idc.first(key))
					tempString = getString(idc);
				else
					tempString = null;
				if (compareType == COMPARE_TYPE_TIME) {
					if (tempString != null) {
						try {

							Date temp = dateFormat.parse(tempString);
							long time = temp.getTime();
							tempString = Long.toString(time);
						} catch (ParseException e) {

						}
					}
				}

				// Null-valued elements match the trailing null slots of sArray.
				if ((tempString == null && sArray[i] == null)
						|| ((tempString != null && sArray[i] != null) && tempString
								.equals(sArray[i]))) {
					if (i == j) {
						idc.destroy();
						break;
					} else {
						IData temp = dataArray[i];
						dataArray[i] = dataArray[j];
						dataArray[j] = temp;
						idc.destroy();
						break;
					}
				}
			}
		}

		// The whole array is reversed, so null-valued entries move to the front. With length 5,
		// halfLen is 2 and the middle element stays in place.
		if (reverse) {
			int halfLen = dataArray.length / 2;
			int len = dataArray.length;
			IData temp = null;
			for (int i = 0; i < halfLen; i++) {
				// swap
				temp = dataArray[i];
				dataArray[i] = dataArray[len - 1 - i];
				dataArray[len - 1 - i] = temp;
			}
		}
		// The caller's array is reordered in place and returned.
		return dataArray;
	}

}
