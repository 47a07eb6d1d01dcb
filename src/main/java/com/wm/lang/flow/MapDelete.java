/*
 * Applies the delete step's two pipeline operations, markDelete and deleteMarker, to the data item
 * of one path. Both methods use the same dispatch on the path character: 1 acts on the pipeline
 * itself, 2 on the first container the processor resolves, and 0 on every container it resolves.
 * Any other character, a null path or an unresolved container leaves the pipeline untouched. The
 * constructor switches best effort on for the path before building the processor from it.
 */
package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.lang.ns.WmPathItem;

/**
 * MapDelete provides basic functionality for the flow MAP_DELETE step.
 * 
 */

public class MapDelete
{
	MapWmPathInfo mapPath;
	MapPathProcessorIf pathProcessor;

	public MapDelete(MapWmPathInfo pathInfo) 
	{
		mapPath = pathInfo;
		
		mapPath.setBestEffort(true);		
		pathProcessor = MapPathProcessorFactory.create(pathInfo);
	}
	
	public void deleteMarker(IData pipeline)
	{
		if(mapPath==null) return;
		if(mapPath.getPathCharacter()==1)
		{
                      IDataWmPathProcessor.deleteMarker(pipeline, mapPath.getDataPathItem());
			return;
		}
		if(mapPath.getPathCharacter()==2)
		{
			MapFlatData pathContainer = pathProcessor.getPathContainer(pipeline);
			if(pathContainer!=null)
			{
				Object[] containers = pathContainer.getData();
                               // Only the first container is used for character 2; any further
                               // containers are ignored.
                               IDataWmPathProcessor.deleteMarker((IData)containers[0], mapPath.getDataPathItem());
			}
			return;
		}
		if(mapPath.getPathCharacter()==0)
		{
			MapFlatData pathContainer = pathProcessor.getPathContainer(pipeline);
			if(pathContainer!=null)
			{
				Object[] containers = pathContainer.getData();
				WmPathItem pathItem = mapPath.getDataPathItem();
				// The same path item is applied to each container in turn.
				for(int i=0; i<containers.length; i++)
                                       IDataWmPathProcessor.deleteMarker((IData)containers[i], pathItem);
			}
			return;
		}
	}
	
	/**
	 * Mirrors deleteMarker branch for branch, calling markDelete instead, so a change to one
	 * dispatch needs the same change in the other.
	 */
	public void markDelete(IData pipeline)
	{
		if(mapPath==null) return;
		if(mapPath.getPathCharacter()==1)
		{
                      IDataWmPathProcessor.markDelete(pipeline, mapPath.getDataPathItem());
			return;
		}
		if(mapPath.getPathCharacter()==2)
		{
			MapFlatData pathContainer = pathProcessor.getPathContainer(pipeline);
			if(pathContainer!=null)
			{
				Object[] containers = pathContainer.getData();
                               IDataWmPathProcessor.markDelete((IData)containers[0], mapPath.getDataPathItem());
			}
			return;
		}
		if(mapPath.getPathCharacter()==0)
		{
			MapFlatData pathContainer = pathProcessor.getPathContainer(pipeline);
			if(pathContainer!=null)
			{
				Object[] containers = pathContainer.getData();
				WmPathItem pathItem = mapPath.getDataPathItem();
				for(int i=0; i<containers.length; i++)
                                      IDataWmPathProcessor.markDelete((IData)containers[i], pathItem);
			}
			return;
		}
	}
	
}
