/*
 * Copies values between two array-bearing paths whose levels line up. The source container is read
 * from the cloned pipeline. A target container is sized from the source sizes through the
 * inherited commonPath mapping and created in the original pipeline, and MapWmPathUtil.setData
 * then moves the source elements across with overwrite on. Table lists found under the target path
 * before the write are handed to recoverTable afterwards.
 */
package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.util.JournalLogger;
import com.wm.util.pluggable.WmIDataList;

public class MapCopySameData extends MapCopy
{
	/**
	 * Number of levels in the target path; only this many entries of expectedSize are filled, so
	 * it must not exceed commonPath.length.
	 */
	int toDepth;

	public MapCopySameData(MapWmPathInfo fromPath, MapWmPathInfo toPath)
	{
		super(fromPath,toPath);
		toDepth = toPath.getPathDepth();
	}

	public void copy(IData original, IData cloned)
	{
		// Each failure is recorded only inside the enabled-journal branch and only when mapError
		// is non-null; the copy then returns without touching the original pipeline.
		MapError mapError = MapError.create(original);
		WmIDataList[] findTable = TableUtil.findTable(cloned, toPath.getPathItems());
		MapFlatData pathContainer = fromProcessor.getPathContainer(cloned);
		if(pathContainer==null)
		{
			if(JournalLogger.isLogEnabled(19, 50, 6))
			{
				Object[] o = new Object[]{toPath.getPathDisplayString(), fromPath.getPathDisplayString()};
				JournalLogger.log(19, 50, 6, o);
				if(mapError!=null) mapError.logError("Copy", "(SDT-1) No source data available at" + fromPath.getPathID());
			}
			return;
		}
		
		IData[] source = (IData[])pathContainer.getData();
		int[] sourceSize = pathContainer.getSizes();
		
		// Each target level mapped to a source level takes that level's size, and unmapped levels
		// get 1; with commonPath {0,-1} and source sizes {3} the target is built as {3,1}.
		int[] expectedSize = new int[commonPath.length];
		for(int i=0; i<toDepth; i++)
		{
			if(commonPath[i]!=-1)
				expectedSize[i] = sourceSize[commonPath[i]];
			else
				expectedSize[i] = 1;
		}
		
		pathContainer = toProcessor.createPathContainer(original, expectedSize);
		if(pathContainer==null)
		{
			if(JournalLogger.isLogEnabled(20, 50, 6))
			{
				Object[] o = new Object[]{toPath.getPathDisplayString(), fromPath.getPathDisplayString()};
				JournalLogger.log(20, 50, 6, o);
				if(mapError!=null) mapError.logError("Copy", "(SDT) Cannot create target data at" + toPath.getPathID());
			}
			return;
		}
		IData[] target = (IData[])pathContainer.getData();
		sourceSize = pathContainer.getSizes();
		
		MapWmPathUtil.setData(target, toPath.getDataProcessor(), source, fromPath.getDataProcessor(), true, mapError);
		if(findTable!=null && findTable.length>0)
			TableUtil.recoverTable(original, toPath.getPathItems(), findTable);		
	}
		
}
