/*
 * Copies a value between paths that start at the pipeline root. The source item is found and read
 * directly in the cloned pipeline and written straight into the original one with overwrite on,
 * with no path containers involved. A missing source returns early and is logged only when debug
 * journaling is on. Table lists found under the target path are restored after the write.
 */
package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.util.JournalLogger;
import com.wm.util.pluggable.WmIDataList;

public class MapCopySingle implements MapCopyIf
{
	MapWmPathInfo fromPath;
	MapWmPathInfo toPath;
	
	public MapCopySingle(MapWmPathInfo fromPath, MapWmPathInfo toPath)
	{
		this.fromPath = fromPath;
		this.toPath = toPath;
	}

	public void copy(IData original, IData cloned) throws Exception
	{
		MapError mapError = MapError.create(original);
		WmIDataList[] findTable = TableUtil.findTable(cloned, toPath.getPathItems());
		
		WmPathItemProcessor sProc = fromPath.getDataProcessor();
                boolean isExisted = sProc.find(cloned);
                
		if(!isExisted)
		{
			if(JournalLogger.isLogEnabledDebugPlus(2, 19, 50))
			{
				Object[] o = new Object[]{toPath.getPathDisplayString(), fromPath.getPathDisplayString()};
				JournalLogger.logDebugPlus(2, 19, 50, o);
				if(mapError!=null) mapError.logError("Copy", "(Single) No source data available at" + fromPath.getPathID());
			}
			return;
		}
		
		Object sourceData = sProc.get(cloned);
		MapWmPathUtil.setData(original, sourceData, fromPath.getDataDimension(), toPath.getDataProcessor(), true, mapError);
		if(findTable!=null && findTable.length>0)
			TableUtil.recoverTable(original, toPath.getPathItems(), findTable);
	}
}
