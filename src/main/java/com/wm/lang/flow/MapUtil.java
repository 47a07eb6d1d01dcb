package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSRecordUtil;

import java.lang.reflect.Array;

/**
 * Pipeline value helpers for MAP and LOOP steps.
 */
public class MapUtil
{
	/**
	 * Returns a copy of a pipeline value that later changes to the original do not reach:
	 * documents and arrays (of any depth) are copied, other values (strings, objects) are shared.
	 */
	public static Object cloneData(Object data)
	{
		if (data instanceof IData)
			return cloneIDataObject((IData) data);
		if (data instanceof Object[])
		{
			Object[] array = (Object[]) data;
			Object[] copy = (Object[]) Array.newInstance(array.getClass().getComponentType(), array.length);
			for (int i = 0; i < array.length; i++)
				copy[i] = cloneData(array[i]);
			return copy;
		}
		return data;
	}

	/**
	 * Returns a new document with the same keys, in order, and cloned values.
	 */
	public static IData cloneIDataObject(IData data)
	{
		if (data == null)
			return null;
		IData copy = IDataFactory.create();
		IDataCursor src = data.getCursor();
		IDataCursor dst = copy.getCursor();
		while (src.next())
			dst.insertAfter(src.getKey(), cloneData(src.getValue()));
		src.destroy();
		dst.destroy();
		return copy;
	}

	/**
	 * The field type of a pipeline value: 1 string, 2 document, 3 object.
	 */
	public static int getType(Object data)
	{
		return NSRecordUtil.typeFromSample(data);
	}
}
