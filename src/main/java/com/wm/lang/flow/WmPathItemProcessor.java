package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordUtil;
import com.wm.lang.ns.NSRecordWmPathProcessor;
import com.wm.lang.ns.WmPathItem;

import java.util.List;
import java.util.Vector;

/**
 * WmPathItemProcessor
 * <br><br>How to set the processing rules? Check the access type.
 * <br>
 * <code>
 * Here is the rules:
 *   (1) If access type == <b>noschema</b> then we can only use the information
 *       of WmPathItem for doc search.
 *   (2) If access type == <b>nodups</b>, we assume that the request wmpath doesn't
 *       contain duplicate fields, then we will use IDataWmPathProcessor directly.
 *   (3) If access type == <b>datatype</b>, the field is looked up by its type and
 *       accessed by position through <code>posPathItem</code>.
 *   (4) Otherwise the schema of the record is used to locate the field.
 * terms:
 * pathItem:    pointer to original wmpath.
 * posPathItem: pathItem with WMPath position modified to absolute position
 * </code>
 */
public class WmPathItemProcessor {	
	private final static boolean debug = false;
	final static int ACCESS_DEFAULT  = 0; //Possible duplicates in pipeline
	final static int ACCESS_NODUPS   = 1; //No duplicates in pipeline
	final static int ACCESS_NOSCHEMA = 2; //No Schema-bound at all
	final static int ACCESS_DATATYPE = 3; //Use $Dataype for field identity. Schema-free.
	
	WmPathItem pathItem, posItem;		
	/**
	 * Scratch item: each positional get or put overwrites its position, so one processor must not
	 * serve two such calls at once.
	 */
	WmPathItem posItem_clone; //For quick process
	int position; //0-based	
	int numDups;  //For quick find
	Vector fieldList;
	boolean ambiguity;
	int accessType;
	PatternProcessor pProcessor;
	SchemaProcessor  sProcessor;
	
	/**
	 *  Constructor
	 */
	WmPathItemProcessor(NSRecord record, WmPathItem pathItem) {
		this.pathItem = pathItem;
		// A failure in init is printed and swallowed. Fields not yet set keep their defaults, so
		// accessType stays ACCESS_DEFAULT.
		try {
			init(record);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
  	 * <code>
 	 * Answer the following questions:
     * If we have a map: <br>
     * 		con {<br>
     * 			con2{<br>
     * 				u:{}<br>
     * 				%k{} <-- optional<br>
     * 			}<br>
     * 			con3{<br>
     * 				<br>a[3]</br><br/> <-- if optional</br><br>a[2]</br> <-- if mandatory
     *          }<br>
     * 			b:{}<br>
     * 		}<br>
     * 	    If a is optional, we have <b>ambiguity</b> to detect when we try to 
     * 	    set b to doc or "con" in a map.
     * </code>
     * @return True if an optional field of the name is followed by another one of
     *         the same name with only optional fields between them.
	 */	
	boolean checkForAmbiguity(NSRecord record) {
	    if (record == null)
	    	return false;
	    	
		NSField[] fields = record.getFieldNodes();
		if (fields == null || fields.length == 0) 
			return false;
		
		String name = pathItem.getName();

		// An optional field of the name is ambiguous when the next same-name field follows with
		// only optional fields between. For example, [a?, x?, a] gives true and [a?, y, a] gives
		// false.
		for(int i = 0; i < fields.length; i++) {
			if (name.equals(fields[i].getName()) && isOptional(fields[i])) {
				boolean ambiguity = false;
				boolean otherPathItem = false;
				for(int j = i + 1; j < fields.length; j++) {
					boolean isExactName = name.equals(fields[j].getName());
					boolean optional = isOptional(fields[j]);
					if (!optional && !isExactName) {
						ambiguity = true;
						break;
					}
					if (isExactName) {
						otherPathItem = true;
						break;
					}
				}
				if (otherPathItem && !ambiguity)
					return true;
			}
		}				
		return false;
	}	
		
	/**
	 * Work out the access type from the record.
	 */			
	int dataAccessType(NSRecord record) {
		if (record == null)
			return ACCESS_NOSCHEMA;
	
		// A path without an index is treated as having no duplicates.
		if (pathItem.getPosition() < 0) {
			return ACCESS_NODUPS;
		}
		
		NSField[] samefields = record.getFieldsByName(pathItem.getName());
		NSField   posField = NSRecordWmPathProcessor.get(record, pathItem);
		if (samefields == null || posField == null) { 
			return ACCESS_DEFAULT;	
		}
		
		// numDups is kept even if ACCESS_DEFAULT is returned below, because the default path
		// compares it with the document's count.
		numDups = samefields.length;
		int posType = posField.getType();
		// DATATYPE applies only when no other same-name field has a type matching the indexed
		// field's type, so the type alone picks the field out.
		for(int i = 0; i < samefields.length; i++) { //check for duplicates.
			if (PatternSetMatcher.matchType(posType, samefields[i].getType()) &&  
			 		posField != samefields[i]) { 
				return ACCESS_DEFAULT;	
			}		 	
		}
		return ACCESS_DATATYPE; // Distinct field type(datatype) check.
	}
	
	public boolean find(IData doc) {
		if (doc == null) 
			return false;
		if (accessType == ACCESS_NODUPS)
			return IDataWmPathProcessor.find(doc, pathItem);
		else if (accessType == ACCESS_NOSCHEMA || ambiguity) {
			return IDataWmPathProcessor.find(doc, pathItem);
		}
		else if (accessType == ACCESS_DATATYPE) {
			int pos;
			pos = IDataWmPathProcessor.findByType(doc, pathItem);
			if (pos > -1)
				return true;
			return IDataWmPathProcessor.find(doc, pathItem);
		}
		// When the document holds exactly numDups entries of the name, the path's own index is
		// trusted. Otherwise the schema locates the field, with the path as fallback.
		int[] dupPaths = IDataWmPathProcessor.findByName(doc, pathItem.getName());
		if (dupPaths == null || dupPaths.length != numDups) {
			int pos = sProcessor.find(doc);
			if (pos != SchemaProcessor.FIND_NO)
				return true;
			return IDataWmPathProcessor.find(doc, pathItem);
		}
		return IDataWmPathProcessor.find(doc, pathItem);
	}

	/**
	 * @param doc IData 
	 * @return Object
	 */	
	public Object get(IData doc) {
		if (doc == null) 
			return null;
		if (accessType == ACCESS_NODUPS) {
			return IDataWmPathProcessor.get(doc, pathItem);
		}
		else if (accessType == ACCESS_NOSCHEMA) {
			return IDataWmPathProcessor.get(doc, pathItem);
		}
		else if (accessType == ACCESS_DATATYPE) {
			int pos;
			pos = IDataWmPathProcessor.findByType(doc, pathItem);
			if (pos > -1) 
				return getByPosition(doc, pos);
			return IDataWmPathProcessor.get(doc, pathItem);
		}
			
		int[] dupPaths = IDataWmPathProcessor.findByName(doc, pathItem.getName());
		if (dupPaths == null || dupPaths.length != numDups) {
			// Ambiguous names skip the schema lookup.
			if (ambiguity) //quick path for speed up
				return IDataWmPathProcessor.get(doc, pathItem);
			int pos = sProcessor.find(doc);
			if (pos != SchemaProcessor.FIND_NO) {
				return getByPosition(doc, pos);
			}
			return IDataWmPathProcessor.get(doc, pathItem);
		}
		return IDataWmPathProcessor.get(doc, pathItem);
	}

	/**
	 * @return Returns the position.
	 */
	public int getAbsPosition() {
		return position;
	}

	/**
	 * @return int
	 */
	public int getAccessType() {
		return accessType;
	}

	final Object getByPosition(IData doc, int pos) {
		posItem.getPosition();
		// Only the clone's position changes; posItem keeps the absolute position from init.
		posItem_clone.setPosition(pos);
		return IDataWmPathProcessor.get(doc, posItem_clone);
	}
		
	/**
	 * @return Returns the pathItem.
	 */
	public WmPathItem getPathItem() {
		return pathItem;
	}

	/**
	 * @return Returns the posPathItem.
	 */
	public WmPathItem getPosPathItem() {
		return posItem;
	}

	void init(NSRecord record) {
		position = NSRecordWmPathProcessor.getAbsPosition(record, pathItem); 
		// posItem gets the absolute position with path type 1, so it is read by index. fieldList
		// holds the fields before it and stays null when position is 0.
		if (position >= 0) {
			posItem = (WmPathItem)pathItem.clone();
			posItem.setPosition(position);				
			posItem.setPathType(1); //for findByPosition			
			Vector lst = new Vector();
			for (int i = 0; i < position; i++) {
				lst.addElement(record.getField(i));
			}
			
			if (lst.size() > 0)
				fieldList = lst;
		}
		else {
			posItem = pathItem;
		}
		posItem_clone = (WmPathItem)posItem.clone();
		ambiguity = checkForAmbiguity(record);
		accessType = dataAccessType(record); 
		// Built last from posItem, which must already hold the absolute position.
		sProcessor = new SchemaProcessor(record, pathItem, posItem);
	}
	
	boolean isOptional(NSField field) {
		boolean isRecordRefAncester = NSRecordUtil.isRecordRefAncester(field);
		if (isRecordRefAncester) 
			return field.isOptional();
		// Fields without a record-reference ancestor count as optional.
		return true;
	}
	
	/**
	 * @param doc		IData to be changed. 
	 * @param value		Any Object 
	 * @return Object
	 */
	public Object put(IData doc, Object value) {
		IDataCursor dc = null;
		Object ret = null;
		
		if (doc == null)
			return null;		
		
		// For ambiguous or schema-free access, the value is written at the matching entry if there
		// is one, otherwise through posItem with a null cursor.
		if (accessType == ACCESS_NOSCHEMA || ambiguity) {
				dc = IDataWmPathProcessor.findCursor(doc, pathItem);
				if (dc != null) {
					ret = IDataWmPathProcessor.putAtCursor(doc, dc, value, pathItem);
					dc.destroy();
					return ret;
				}
				else {
					return IDataWmPathProcessor.putAtCursor(doc, dc, value, posItem);
				}
		}	
		else if (accessType == ACCESS_NODUPS) {
			dc = IDataWmPathProcessor.findCursor(doc, pathItem);
			if (dc != null) {
				ret = IDataWmPathProcessor.putAtCursor(doc, dc, value, pathItem);
				dc.destroy();
				return ret;
			}
		} 
		else if (accessType == ACCESS_DATATYPE) {
			int pos;
			pos = IDataWmPathProcessor.findByType(doc, pathItem);
			if (pos > -1) 
				return setByPosition(doc, value, pos);
		}
		
		int[] dupFields = IDataWmPathProcessor.findByName(doc, pathItem.getName());					
		if (dupFields != null && dupFields.length == numDups) {
			dc = IDataWmPathProcessor.findCursor(doc, pathItem);
			if (dc != null) {
				ret = IDataWmPathProcessor.putAtCursor(doc, dc, value, pathItem);
				dc.destroy();
				return ret;
			}					
		}
		List keyList = IDataWmPathProcessor.getKeyList(doc);
				
		// Every key of the document must match one of the fields before this one.
		if (keyList != null && fieldList != null && keyList.size() <= fieldList.size()) {
			boolean find = true;
			Vector lst = (Vector)fieldList.clone();
			boolean findst;
			NSField fi;
			int len;
			search:{
				for(int i = 0; i < keyList.size(); i++) {
					len = lst.size();
					findst = false;
					for(int j = 0; j < len; j++) {
						fi = (NSField)lst.elementAt(j);
						String fstr = fi.getName();
						Object str = keyList.get(i);
						if (fstr.equals(str)) { //first match
							lst.removeElementAt(j);
							findst = true;
							break; 
						}
					}
					if (!findst) {
						find = false;
						break search;
					}
				}
			}
			if (find) {
				dc = IDataWmPathProcessor.findCursor(doc, pathItem);
				if (dc != null) {
					ret = IDataWmPathProcessor.putAtCursor(doc, dc, value, pathItem);
					dc.destroy();
				}
				else {
					ret = IDataWmPathProcessor.putAtCursor(doc, dc, value, posItem);
				}
				return ret;
			}
		}
              
		// Last resort: the schema decides which position item the value is put through.
		return sProcessor.put(doc, value);
	}	
	
	/**
	 * @param accessType The accessType to set.
	 */
	public void setAccessType(int accessType) {
		// Overrides the computed type; the default path still needs the sProcessor set up in init.
		this.accessType = accessType;
	}

	final Object setByPosition(IData doc, Object value, int pos) {
		posItem.getPosition();
		posItem_clone.setPosition(pos);
		return IDataWmPathProcessor.put(doc, value, posItem_clone);
	}
	
}
