/*
 * Copies one value whose source and target each sit under a container. The value is looked up
 * inside the first container the source path yields in the cloned pipeline, a target container is
 * created in the original pipeline, and the value is written into its first element with the
 * source's dimension. A missing source ends the copy, logging only at debug level. Table lists
 * found under the target path beforehand are restored after the write.
 */
package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.util.JournalLogger;
import com.wm.util.pluggable.WmIDataList;

public class MapCopySimple implements MapCopyIf
{
	MapWmPathInfo fromPath;
	MapWmPathInfo toPath;
	
	MapPathProcessorIf fromProcessor;
	MapPathProcessorIf toProcessor;
	
	public MapCopySimple(MapWmPathInfo fromPath, MapWmPathInfo toPath)
	{
		this.fromPath = fromPath;
		this.toPath = toPath;
		
		// Set before the factory call, so the target processor is built from the path with best
		// effort off.
		toPath.setBestEffort(false);
		
		fromProcessor = MapPathProcessorFactory.create(fromPath);
		toProcessor = MapPathProcessorFactory.create(toPath);
	}

	public void copy(IData original, IData cloned) throws Exception
	{
		MapError mapError = MapError.create(original);
		WmIDataList[] findTable = TableUtil.findTable(cloned, toPath.getPathItems());
		
		MapFlatData pathContainer = fromProcessor.getPathContainer(cloned);
		
		IData sourceValues = null;
		if(pathContainer!=null)
		{
			Object[] data = pathContainer.getData();
                        // Only the first container is consulted; a null container leaves
                        // sourceValues null, which the check below treats as a missing source.
                        sourceValues = (IData)data[0];	
		}
		WmPathItemProcessor sProc = fromPath.getDataProcessor();
        boolean isExisted = false;

		if (sourceValues != null)
            isExisted = sProc.find(sourceValues);

        if (!isExisted)
		{
			if(JournalLogger.isLogEnabledDebugPlus(2, 19, 50))
			{
				Object[] o = new Object[]{toPath.getPathDisplayString(), fromPath.getPathDisplayString()};
				JournalLogger.logDebugPlus(2, 19, 50, o);
				if(mapError!=null) mapError.logError("Copy", "(Simple) No source data available at" + fromPath.getPathID());
			}
			return;
		}
		
		Object sourceData = sProc.get(sourceValues);
		// Null sizes are passed, so the target container is created without explicit sizes.
		pathContainer = toProcessor.createPathContainer(original, null);
		if(pathContainer==null)
		{
			// Unlike the missing-source case, this failure is recorded whether or not journaling
			// is enabled.
			if(mapError!=null) mapError.logError("Copy", "(Simple) Unable to create target path " + toPath.getPathID());
			return;
		}
		IData targetValues = (IData)pathContainer.getData()[0];
         	
                	
		MapWmPathUtil.setData(targetValues, sourceData, fromPath.getDataDimension(), toPath.getDataProcessor(), true, mapError);
		if(findTable!=null && findTable.length>0)
			TableUtil.recoverTable(original, toPath.getPathItems(), findTable);
                
	}
}
