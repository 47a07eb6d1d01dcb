package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataIndexCursor;
import com.wm.lang.flow.resources.FlowExceptionBundle;
import com.wm.lang.ns.WmPathItem;
import com.wm.util.LocalizedException;
import com.wm.util.pluggable.WmIDataList;

/**
 * Provide some utility methods to find table out of document 
 *  
 */

public class TableUtil {
	
	/**
	 * Find table (WmIDataList) from given <code>doc</code> and <code>pathInfo</code>.
	 * For example:
	 * <code>
	 *        ([1] <code>doc</code>)
	 *          ...           
	 *    (([1] <code>pathItem</code> is a table type)) //yes
	 *    (([2] <code>pathItem</code> is not a table type)) //no
	 *    
	 *    Case <code>[1]</code> return table wrapper. 
	 *         <code>[2]</code> return null.
	 * </code>
	 * @param doc IData
	 * @param pathItem WmPathItem
	 * @param searchForward boolean
	 * @return WmIDataList 
	 */
 	public static WmIDataList findTable(IData doc, WmPathItem pathItem, boolean searchForward) {
 		if (doc == null || pathItem == null)
 			return null;
 		
 		Object value = IDataWmPathProcessor.get(doc, pathItem, searchForward);
 		
 		if (!(value instanceof IData[])) 
 			return null;
 			
 		// Cleared so that a branch which finds nothing returns null, not the IData[] just checked.
 		value = null;
 		
 		boolean isCatched = false;
 		/*******************************
		 *       OBJECT
		 */
 		if (pathItem.getPathType() == WmPathItem.PATH_NAME) {
			IDataCursor pc = doc.getCursor();
			String key = pathItem.getName();
 			isCatched  = false;
 			// try first
 			if ((isCatched = pc.first(key))) {
				value = pc.getValue();
				isCatched = (value instanceof WmIDataList);
 			}
 			// keep searching
 			if (!isCatched)
	 			while(pc.next(key))
 					if ((value = pc.getValue()) instanceof WmIDataList) {
 						isCatched = true;
 						break;
 					}
 			pc.destroy(); 			
 			if (isCatched)
 				return (WmIDataList)value;
 			return null;
 		}
 		/*******************************
		 *       ARRAY
		 */
 		else if (pathItem.getPathType() == WmPathItem.PATH_POSITION) {
 			int pos = pathItem.getPosition();
 			if (pos < 0)	
 				return null;
 			IDataIndexCursor pc = doc.getIndexCursor();
 			// The position is an absolute index into the document, regardless of key.
 			if (pc.seek(pos)) {
 				value = pc.getValue();
 			}
 			pc.destroy();
 			if (value instanceof WmIDataList)
 				return (WmIDataList)value;
 			return null;
 		}
 		/*******************************
		 *       REPEAT 
		 */
 		else if (pathItem.getPathType() == WmPathItem.PATH_COMBO) {
 			int pos = pathItem.getPosition();
 			if (pos < 0)	
 				return null;
 			IDataCursor pc = doc.getCursor();
 			int i = 0;
 			String key = pathItem.getName();
 			isCatched = true;
 			// Calls next(key) pos+1 times, so pos 0 is the first entry with the key and pos 2 the
 			// third.
 			while(i <= pos) {
 				if (!pc.next(key)) {
 					isCatched = false; 					
 					break;
 				}
 				i++;
 			}
 			if (isCatched) 
 				value = pc.getValue();
 			pc.destroy();
 			if (value instanceof WmIDataList)
 				return (WmIDataList)value;
 				
 			return null;			
 		}
 		/*******************************
		 *       COMPLEX
		 */
 		else if (pathItem.getPathType() == WmPathItem.PATH_COMPLEX) {
			// Complex paths are not handled: the exception is only printed, never thrown, and null
			// is returned.
			new LocalizedException(FlowExceptionBundle.class, FlowExceptionBundle.NO_COMPLEX_GET, "").printStackTrace();
			return null;
		}

 		return null;
 	}

 	/**
 	 * <code>
 	 *   ([1]<code>doc.pathItem[n]  is an array of table type)
 	 *     ...
 	 *   ([?]<code>doc[n].pathItem  is a table type                  )
 	 * 
 	 *     Case <code>[0]</code> return WmIDataList[]
 	 *          <code>[n]</code> is located on <code>scope</code> 
 	 * </code>
 	 * @param doc IData
 	 * @param scope String
 	 * @return WmIDataList[] 
 	  */
 	public static WmIDataList[] findTable(IData doc, String scope) {
 		MapWmPathInfo mwpi = MapWmPathInfo.create(scope);
 		if (mwpi == null)
 			return null;
 		return findTable(doc, mwpi.getPathItems());
 	}
 	
 	/**
 	 * @see TableUtil#findTable(IData, String)
 	 * @param doc IData
 	 * @param pathItems WmPathItem[]
 	 * @return WmIDataList[] 
 	 */
 	public static WmIDataList[] findTable(IData doc, WmPathItem[] pathItems) {
 		if (doc == null || pathItems == null || pathItems.length == 0) 
 			return null;
 		
 		// Holds one slot per path item. The walk stops at the first array, whose table goes in
 		// that slot, so earlier slots stay null and a path with no array returns all nulls.
 		WmIDataList[] tables = new WmIDataList[pathItems.length];
 		Object value;
 		for(int i = 0; i < pathItems.length; i++) {
 			value = IDataWmPathProcessor.get(doc, pathItems[i]);

 			if (value instanceof IData)
 				doc = (IData)value;
 			else if (value instanceof IData[]) {
	 			// doc is still the parent here, so the item is looked up in it.
	 			tables[i] = findTable(doc, pathItems[i], true);
	 			return tables;
 			}
 			else {
	 			return tables;
 			}
 		}
 		return tables;
 	}
 	
 	public static void recoverTable(IData doc, String scope, WmIDataList[] tables) {
 		MapWmPathInfo mwpi = MapWmPathInfo.create(scope);
 		if (mwpi == null)
 			return ;

 		recoverTable(doc, mwpi.getPathItems(), tables);
 	}
 	
 	public static void recoverTable(IData doc, WmPathItem[] pathItems, WmIDataList[] tables) {
 		if (doc == null || pathItems == null || tables == null)
 			return;
 			
 		Object value;
 		// tables drives the loop, so pathItems must be at least as long. The saved table is
 		// refilled with the current array before being put back.
 		for(int i = 0; i < tables.length; i++) {
 			value = IDataWmPathProcessor.get(doc, pathItems[i]);
 			
 			if (value instanceof IData)
 				doc = (IData)value;
 			else if (value instanceof IData[]) {
 				if (tables[i] != null) {
 					tables[i].putItems((IData[])value);
 					IDataWmPathProcessor.put(doc,tables[i], pathItems[i]);
 				}
 				return;
 			}
 			else
 				return;
 		} //for.
 	}
}
