package com.wm.lang.flow;

/**
 * Picks the path processor for a map path by its path character: a path of one item works on the
 * pipeline itself, a path whose only dimension is at the leaf walks single containers, any other
 * path goes through the general processor.
 */
public class MapPathProcessorFactory
{
	public static MapPathProcessorIf create(MapWmPathInfo pathInfo)
	{
		if (pathInfo == null)
			return null;
		switch (pathInfo.getPathCharacter())
		{
			case MapWmPathInfo.PATH_SINGLE:
				return new MapSinglePathProcessor(pathInfo);
			case MapWmPathInfo.PATH_SIMPLE:
				return new MapSimplePathProcessor(pathInfo);
			default:
				return new MapWmPathProcessor(pathInfo);
		}
	}
}
