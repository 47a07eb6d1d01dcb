/*
 * Treats the input map itself as the path's container and wraps it as a one-record flat container;
 * creating and getting behave alike, and a null map yields null.
 */
package com.wm.lang.flow;

import com.wm.data.IData;

public class MapSinglePathProcessor extends MapWmPathProcessor {

public MapSinglePathProcessor(MapWmPathInfo pathInfo) {
	super(pathInfo);
	}

public MapFlatData createPathContainer(IData inputMap, int[] dimensionSizes) {
	return getPathContainer(inputMap);
	}

public MapFlatData getPathContainer(IData inputMap) {
	if (inputMap == null)
		return null;
	return new MapFlatData(new IData[] { inputMap }, new int[] { 1 });
	}
}
