package com.wm.lang.flow;

/**
 * Picks the copy for a link between two map paths. Root to root goes to MapCopySingle, paths
 * without arrays above the leaf to MapCopySimple, general paths whose levels and leaf have the
 * same dimensions to MapCopySameData, and everything else, and every target with a class name to
 * convert to, to MapCopy.
 */
public class MapCopyFactory
{
	public static MapCopyIf create(MapWmPathInfo from, MapWmPathInfo to)
	{
		if (to.getClassName() == null)
		{
			int fromChar = from.getPathCharacter();
			int toChar = to.getPathCharacter();
			if (fromChar == MapWmPathInfo.PATH_SINGLE && toChar == MapWmPathInfo.PATH_SINGLE)
				return new MapCopySingle(from, to);
			if (fromChar != MapWmPathInfo.PATH_GENERAL && toChar != MapWmPathInfo.PATH_GENERAL)
				return new MapCopySimple(from, to);
			if (fromChar == MapWmPathInfo.PATH_GENERAL && toChar == MapWmPathInfo.PATH_GENERAL
				&& from.getDataDimension() == to.getDataDimension()
				&& from.getPathDimension() == to.getPathDimension())
				return new MapCopySameData(from, to);
		}
		return new MapCopy(from, to);
	}
}
