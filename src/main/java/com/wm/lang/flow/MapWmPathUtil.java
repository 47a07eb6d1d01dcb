/*
 * Writes mapped values into IData targets, reshaping them between scalar, array and table
 * dimensions to fit the target WmPathItem. The pipeline setData reads the current value through a
 * WmPathItemProcessor and stores directly when dimensions agree. Otherwise it reshapes through
 * dimCollapse, which builds new arrays with createList or createTable or fills the existing
 * structure. dataCheck guards the pipeline and record-container stores and reports mismatches to
 * an optional MapError. The array overloads spread source values across several containers,
 * repeating them when the source is shorter.
 */
package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.WmPathItem;
import com.wm.util.JournalLogger;
import com.wm.util.pluggable.WmIDataList;

import java.util.Date;

public class MapWmPathUtil {

	static private final boolean	debug	= false;

	static final Object[] createList(int reqType, int len) {
		return createList(reqType, 0, len);
	}

	/**
	 * The element class follows the field type, so storing a value of the wrong class throws
	 * ArrayStoreException. For object fields, javaReqType selects the boxed class (1 gives
	 * Boolean[], 9 gives Date[], other values Object[]), and an unrecognised reqType returns null.
	 */
	static final Object[] createList(int reqType, int javaReqType, int len) {
		Object[] list = null;
		switch (reqType) {
			case NSField.FIELD_STRING:
				list = new String[len];
				break;
			case NSField.FIELD_RECORD:
				list = new IData[len];
				break;
			case NSField.FIELD_OBJECT:
				if (javaReqType == 0)
					list = new Object[len];
				else if (javaReqType == 1)
					list = new Boolean[len];
				else if (javaReqType == 2)
					list = new Byte[len];
				else if (javaReqType == 3)
					list = new Character[len];
				else if (javaReqType == 4)
					list = new Double[len];
				else if (javaReqType == 5)
					list = new Float[len];
				else if (javaReqType == 6)
					list = new Integer[len];
				else if (javaReqType == 7)
					list = new Long[len];
				else if (javaReqType == 8)
					list = new Short[len];
				else if (javaReqType == 9)
					list = new Date[len];
				else
					list = new Object[len];
				break;
			case NSField.FIELD_RECORDREF:
				list = new IData[len];
				break;
		}
		return list;
	}

	/**
	 * A len2 of -1 leaves the rows null for the caller to fill; any other len2 gives a rectangular
	 * table, and an unrecognised reqType returns null.
	 */
	static final Object[][] createTable(int reqType, int len1, int len2) {
		Object[][] table = null;
		if (len2 != -1) {
			switch (reqType) {
				case NSField.FIELD_STRING:
					table = new String[len1][len2];
					break;
				case NSField.FIELD_RECORD:
					table = new IData[len1][len2];
					break;
				case NSField.FIELD_OBJECT:
					table = new Object[len1][len2];
					break;
				case NSField.FIELD_RECORDREF:
					table = new IData[len1][len2];
					break;
			}
		} else {
			switch (reqType) {
				case NSField.FIELD_STRING:
					table = new String[len1][];
					break;
				case NSField.FIELD_RECORD:
					table = new IData[len1][];
					break;
				case NSField.FIELD_OBJECT:
					table = new Object[len1][];
					break;
				case NSField.FIELD_RECORDREF:
					table = new IData[len1][];
					break;
			}
		}
		return table;
	}

	/**
	 * Null always passes, and type 3 accepts anything. Only shape is tested, not dimension: type 1
	 * accepts String up to String[][], while record types accept IData up to IData[][].
	 */
	public static boolean dataCheck(Object data, WmPathItem pathItem, MapError mapError) {
		if (data == null)
			return true;
		int type = pathItem.getType();
		pathItem.getDimension();
		// A WmIDataList is judged by the array returned from getItems rather than by the list
		// object itself.
		if (data instanceof WmIDataList) {
			data = ((WmIDataList) data).getItems();
		}
		if (type == NSField.FIELD_OBJECT)
			return true;
		if (data instanceof String && type == NSField.FIELD_STRING)
			return true;
		if (data instanceof String[] && type == NSField.FIELD_STRING)
			return true;
		if (data instanceof String[][] && type == NSField.FIELD_STRING)
			return true;
		if (data instanceof IData && NSField.isRecordType(type))
			return true;
		if (data instanceof IData[] && NSField.isRecordType(type))
			return true;
		if (data instanceof IData[][] && NSField.isRecordType(type))
			return true;
		// Data type mismatch
		JournalLogger.logDebugPlus(2, 0x0c, 0x32);
		if (mapError != null) {
			mapError.logError("Set operation: dataCheck", "Data type mismatch");
		}
		return false;
	}

	/**
	 * Reshapes when there is no existing target. Going down takes the first element or row, and
	 * going up wraps data in a new one-element list or one-row table, so "a" for a string array
	 * field becomes a String[1]. Equal dimensions give null, so setData handles that case first.
	 */
	static Object dimCollapse(Object data, int dataDim, WmPathItem pathItem) {
		Object value = null;
		int reqDim = pathItem.getDimension();
		int reqType = pathItem.getType();
		int javaReqType = pathItem.getJavaType();

		if (dataDim == NSField.DIM_TABLE) {
			Object[][] table = (Object[][]) data;
			if (reqDim == NSField.DIM_SCALAR) {
				value = table[0][0];
			} else if (reqDim == NSField.DIM_ARRAY) {
				value = table[0];
			}
		} else if (dataDim == NSField.DIM_ARRAY) {
			if (reqDim == NSField.DIM_SCALAR) {
				if (reqType == NSField.FIELD_OBJECT && data instanceof WmIDataList) {
					value = data;
				} else {
					Object[] list = (Object[]) data;
					value = list[0];
				}
			} else if (reqDim == NSField.DIM_TABLE) {
				Object[] list = (Object[]) data;
				// The empty row from createTable is replaced by the source list itself, not a
				// copy.
				Object[][] table = createTable(reqType, 1, 0);
				table[0] = list;
				value = table;
			}
		} else if (dataDim == NSField.DIM_SCALAR) {
			if (reqDim == NSField.DIM_ARRAY) {
				Object[] list = createList(reqType, javaReqType, 1);
				list[0] = data;
				value = list;
			} else if (reqDim == NSField.DIM_TABLE) {
				Object[][] table = createTable(reqType, 1, 1);
				table[0][0] = data;
				value = table;
			}
		}
		return value;
	}

	// Different from above, if exist, try to preserve existing data structure
	static Object dimCollapse(Object exist, Object data, int dataDim, WmPathItem pathItem, MapError mapError) {
		Object value = null;
		int reqDim = pathItem.getDimension();
		int reqType = pathItem.getType();

		if (dataDim == NSField.DIM_TABLE) {
			Object[][] table = (Object[][]) data;
			if (reqDim == NSField.DIM_SCALAR) {
				value = table[0][0];
			} else if (reqDim == NSField.DIM_ARRAY) {
				value = table[0];
			}
		} else if (dataDim == NSField.DIM_ARRAY) {
			if (reqDim == NSField.DIM_SCALAR) {
				if (reqType == NSField.FIELD_OBJECT && data instanceof WmIDataList) {
					value = data;
				} else {
					Object[] list = (Object[]) data;
					value = list[0];
				}
			} else if (reqDim == NSField.DIM_TABLE) {
				boolean assignOK = true;
				Object[] list = (Object[]) data;
				// Every row of the existing table becomes the same list object, so a later change
				// through one row shows in all of them.
				Object[][] table = (Object[][]) exist;
				for (int i = 0; i < table.length; i++) {
					try {
						// A component type that rejects the value throws ArrayStoreException; the
						// flag lets the loop finish, and one message is logged however many stores
						// failed.
						table[i] = list;
					} catch (Exception e) {
						assignOK = false;
					}
				}
				if (assignOK == false && mapError != null) {
					mapError.logError("setData", "Data type mismatch.");
				}
				value = table;
			}
		} else if (dataDim == NSField.DIM_SCALAR) {
			if (reqDim == NSField.DIM_ARRAY) {
				// The scalar fills every slot of the existing array: String[3] and "x" give
				// {"x","x","x"}.
				Object[] list = (Object[]) exist;
				boolean assignOK = true;
				for (int i = 0; i < list.length; i++) {
					try {
						list[i] = data;
					} catch (Exception e) {
						assignOK = false;
					}
				}
				if (assignOK == false && mapError != null) {
					mapError.logError("setData", "Data type mismatch.");
				}
				value = list;
			} else if (reqDim == NSField.DIM_TABLE) {
				boolean assignOK = true;

				Object[][] table = (Object[][]) exist;
				for (int i = 0; i < table.length; i++) {
					for (int j = 0; j < table[i].length; j++) {
						try {
							table[i][j] = data;
						} catch (Exception e) {
							assignOK = false;
						}
					}
				}
				if (assignOK == false && mapError != null) {
					mapError.logError("setData", "Data type mismatch.");
				}
				value = table;
			}
		}
		return value;
	}

	/**
	 * With overwrite false, a non-null existing value is kept. Matching dimensions are stored as
	 * given. Otherwise the value is reshaped, into the existing value's shape when there is one,
	 * and nothing is put unless dataCheck passes.
	 */
	public static void setData(IData pipeline, Object data, int dataDim, WmPathItemProcessor pathProc, boolean overwrite,
			MapError mapError) {

		Object exist;

		exist = pathProc.get(pipeline);

		if (exist != null && overwrite == false)
			return;

		WmPathItem pathItem = pathProc.getPathItem();

		if (dataDim == pathItem.getDimension()) {
			if (dataCheck(data, pathItem, mapError)) {
				pathProc.put(pipeline, data);
			}
			return;
		}

		Object value = null;

		if (exist != null) {
			value = dimCollapse(exist, data, dataDim, pathItem, mapError);
		} else {
			value = dimCollapse(data, dataDim, pathItem);
		}

		if (dataCheck(value, pathItem, mapError)) {
			pathProc.put(pipeline, value);
		}

	}

	/**
	 * The overwrite test looks only at container[0], and every source value is read and checked
	 * before any write, so one mismatch leaves all containers untouched.
	 */
	public static void setData(IData[] container, WmPathItemProcessor toProc, IData[] source, WmPathItemProcessor fromProc,
			boolean overwrite, MapError mapError) {

		Object exist;

		if (overwrite == false) {
			exist = toProc.get(container[0]);
			if (exist != null) {
				return;
			}
		}

		WmPathItem toKey = toProc.getPathItem();

		if (source.length >= container.length) {
			Object[] sourceData = new Object[container.length];
			for (int i = 0; i < container.length; i++) {
				sourceData[i] = fromProc.get(source[i]);
				if (!dataCheck(sourceData[i], toKey, mapError))
					return;
			}

			for (int i = 0; i < container.length; i++) {
				toProc.put(container[i], sourceData[i]);
			}
		} else {
			// A shorter source repeats in whole cycles: 7 containers and 3 sources give len 2, so
			// containers 0 to 5 get sources 0,1,2,0,1,2 and container 6 is not written.
			int j = 0;
			int i = source.length;
			Object[] data = new Object[i];
			for (j = 0; j < i; j++) {
				data[j] = fromProc.get(source[j]);
				if (!dataCheck(data[j], toKey, mapError))
					return;
			}
			int len = container.length / i;
			for (j = 0; j < len; j++) {
				int k = j * i;
				for (int l = 0; l < i; l++) {
					toProc.put(container[l + k], data[l]);
				}
			}
		}
	}

	/**
	 * Every data element is checked, even those past container.length that are never written.
	 */
	public static void setData(IData[] container, WmPathItemProcessor pathProc, Object[] data, boolean overwrite,
			MapError mapError) {

		Object exist;

		if (overwrite == false) {
			exist = pathProc.get(container[0]);
			if (exist != null) {
				return;
			}
		}

		WmPathItem pathItem = pathProc.getPathItem();

		for (int i = 0; i < data.length; i++) {
			if (!dataCheck(data[i], pathItem, mapError))
				return;
		}

		if (data.length >= container.length) {
			for (int i = 0; i < container.length; i++) {
				pathProc.put(container[i], data[i]);
			}
		} else {
			int j = 0;
			int i = data.length;
			int len = container.length / i;
			for (j = 0; j < len; j++) {
				int k = j * i;
				for (int l = 0; l < i; l++) {
					pathProc.put(container[l + k], data[l]);
				}
			}
		}
	}

	/**
	 * Fills rows (container[0] must be an Object[]) from flat data in row-major order; with
	 * overwrite false, any non-null slot in the first row stops the call.
	 */
	public static void setData(Object[] container, Object[] data, boolean overwrite, MapError mapError) {
		if (container.length == 0 || data.length == 0)
			return;
		if (!(container[0] instanceof Object[])) {
			return;
		}
		Object[] aContainer = (Object[]) container[0];

		for (int i = 0; i < aContainer.length; i++) {
			if (overwrite == false && aContainer[i] != null)
				return;
		}
		if (data.length >= container.length * aContainer.length) {
			boolean assignOK = true;
			for (int i = 0; i < container.length; i++) {
				aContainer = (Object[]) container[i];
				// Row i starts at i times its own length, so two rows of 3 take data[0..2] and
				// data[3..5].
				int k = i * aContainer.length;
				for (int l = 0; l < aContainer.length; l++) {
					try {
						aContainer[l] = data[l + k];
					} catch (Exception e) {
						assignOK = false;
					}
				}
			}
			if (assignOK == false && mapError != null) {
				mapError.logError("setData", "Data type mismatch.");
			}
		} else {
			int j = 0;
			// Short data is cut into len whole rows, measured by the first row's length, and that
			// block repeats len2 times. For example, 4 rows of 2 with 4 items give len 2 and len2
			// 2, so rows 2 and 3 copy rows 0 and 1, and a fifth item would go unused.
			int i = data.length;
			int aDim = aContainer.length;
			int len = i / aDim;
			int len2 = container.length / len;
			boolean assignOK = true;
			for (j = 0; j < len2; j++) {
				for (int m = 0; m < len; m++) {
					aContainer = (Object[]) container[m + j * len];
					int k = m * aContainer.length;
					for (int l = 0; l < aContainer.length; l++) {
						try {
							aContainer[l] = data[l + k];
						} catch (Exception e) {
							assignOK = false;
						}
					}
				}
			}
			if (assignOK == false && mapError != null) {
				mapError.logError("setData", "Data type mismatch.");
			}
		}
	}
}
