/*
 * Declares how a path is resolved against a pipeline into MapFlatData containers and data objects,
 * and how containers are created at given sizes.
 */
package com.wm.lang.flow;

import com.wm.data.IData;

public interface MapPathProcessorIf
{
	MapFlatData createDataContainer(MapFlatData pathContainer, int[] sizes);
	MapFlatData createPathContainer(IData pipeline, int[] sizes);
	MapFlatData getDataContainer(MapFlatData pathContainer);
	MapFlatData getDataObject(IData pipeline);
	MapFlatData getDataObject(MapFlatData pathContainer);
	MapFlatData getPathContainer(IData pipeline);
	MapWmPathInfo getPathInfo();
	void setPathInfo(MapWmPathInfo pathInfo);
}
