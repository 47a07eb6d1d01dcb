/*
 * Finds the record that holds a path's last item and wraps it as a one-record flat container; one
 * method creates missing intermediate records, the other only reads them.
 */
package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

public class MapSimplePathProcessor extends MapWmPathProcessor {

public MapSimplePathProcessor(MapWmPathInfo pathInfo) {
	super(pathInfo);
	}

public MapFlatData createPathContainer(IData inputMap, int[] dimensionSizes) {
	IData next = inputMap;
	WmPathItemProcessor[] itemProcs = pathInfo.getItemProcessors();
	// Stops before the last item, so for a/b/c it walks a and b and returns the record holding c;
	// a one-item path returns inputMap itself.
	for (int i = 0; i < itemProcs.length - 1; i++) {
		Object o = itemProcs[i].get(next);
		IData obj = (o instanceof IData) ? (IData) o : null;
		if (obj == null) {
			// A missing or non-IData value is replaced by a new record.
			obj = IDataFactory.create(1);
			itemProcs[i].put(next, obj);
			}
		next = obj;
		}
	return new MapFlatData(new IData[] { next }, new int[] { 1 });
	}

public MapFlatData getPathContainer(IData inputMap) {
	IData next = inputMap;
	WmPathItemProcessor[] itemProcs = pathInfo.getItemProcessors();
	for (int i = 0; i < itemProcs.length - 1; i++) {
		Object o = itemProcs[i].get(next);
		next = (o instanceof IData) ? (IData) o : null;
		// This walk is read-only: any missing or non-IData step yields null.
		if (next == null)
			return null;
		}
	return new MapFlatData(new IData[] { next }, new int[] { 1 });
	}
}
