package com.wm.lang.flow;

import com.wm.data.IData;

/**
 * One way of copying a value from one pipeline path to another: the value is read from cloned
 * and written into original.
 */
public interface MapCopyIf
{
	void copy(IData original, IData cloned) throws Exception;
}
