package com.wm.lang.ns;

import com.wm.lang.ns.resources.NSExceptionBundle;
import com.wm.util.LocalizedExceptionInfo;

public class NSRecordWmPathProcessor {

		
	/** exception bundle base name */	
	public static final String NS_EXCEPTION_BUNDLE_BASE_NAME = "com.wm.lang.ns.resources.NSExceptionBundle";

    /**
     * Create/Add a NSField to the NSRecord specified by the <b>WmPathItem</b>.
     * If the <b>NSField</b> is already defined, it is returned unchanged.
     * An unknown type defaults to 3 and an unknown dimension to 0. A created
     * <b>NSRecordRef</b> is deep-cloned before it is added.
     * If the field is created, it will add the field to the NSRecord at the position 
     * specified by PathItem.
     *
     *@param record <b>NSRecord</b>
     *@param path WmPathItem
     *@return NSField the field defined by the WmPathItem.
     */
	 public static NSField create(NSRecord record, WmPathItem path) {
        // A null record or path yields null and nothing is created.
        if ((record == null) || (path == null)) return null;
		// The field is looked up first, so calling create twice with the same path returns the
		// same field instead of adding a second one.
		NSField field = get(record, path);
		if (field != null) return field;
		int type = path.getType();
		int dim = path.getNodeDimension();
		// -1 means the type/dimension was not given in the path
		if (type == WmPathItem.TYPE_ANY) type = NSField.FIELD_OBJECT;
		if (dim == WmPathItem.DIMENSION_ANY) dim = NSField.DIM_SCALAR;
		field = NSRecordUtil.createField(path.getName(), type, dim, record.getNamespace(), path.getNSName());
		// The deep clone is what gets inserted, so the record holds the clone and not the instance
		// returned by createField.
		if (field instanceof NSRecordRef) field = (NSField)((NSRecordRef) field).deepClone();
        	// get returned null above, so put will add or insert the field according to the path
        	// type rather than replace one.
        	return put(record, field, path);
    }
    

    /**
     * Create/Add a NSField(s) to the NSRecord specified by the path string.
     * @see #create(NSRecord, WmPathItem)
     *@param record NSRecord
     *@param path String
     */
    public static NSField create(NSRecord record, String path) {
		WmPathItem info[] = WmPathInfo.parsePath(path);
		if (info == null) return null;
    	return create(record, info);
    }	    

    /**
     * Create/Add a NSField(s) to the NSRecord specified by the <b>WmPathItem Array</b>.
     * This method is same as method 1 except it receives an array of WmPathItems 
     * to process a field. Intermediate fields are created as needed; if one of them
     * is not a NSRecord, that field is returned.
     * @see #create(NSRecord, WmPathItem)
     *@param record NSRecord
     *@param path WmPathItem[]
     *@return the last NSField (even if NSRecordRef) defined by the WmPathItem[].
     */
    public static NSField create(NSRecord record, WmPathItem paths[]) {
        if ((record == null) || (paths == null) || (paths.length == 0)) return null;
        NSField field;
        NSRecord record1 = record;
        // Every item but the last is treated as a container. With three items, the first two are
        // created or descended into, and the third is created inside the innermost record.
        int len = paths.length-1;
        for (int i=0; i<len; i++) {
                field = create(record1, paths[i]);
                // A non-record intermediate stops the walk and is returned as is. The result is
                // therefore not necessarily the field named by the last item; a null from create
                // is returned the same way.
                if (!(field instanceof NSRecord)) return field;
                    record1 = (NSRecord) field;
        }
        return create(record1, paths[len]);
    }

	 /**
     * Delete a NSField from the NSRecord specified by the <b>WmPathItem</b>.
     * If the field does NOT exist, it does not do anything. Nothing is removed
     * from a <b>NSRecordRef</b>.
     *
     *@param record NSRecord to use as base record
     *@param path WmPathItem of the field
     */
    
	public static void delete(NSRecord record, WmPathItem path) {
        if ((record == null) || (path == null)) return;
        // Fields of a NSRecordRef are never removed through this method.
        if (record instanceof NSRecordRef) return;
		NSField field = get(record, path);
		if (field != null) record.removeField(field);
	}

    /**
     * Delete a NSField(s) from the NSRecord specified by a path String.
     * This method is same as method 1 except it receives a path String.
     *@param record NSRecord to use as base record
     *@param path String representation of path to field
     */
    public static void delete(NSRecord record, String path) {
		WmPathItem info[] = WmPathInfo.parsePath(path);
		if (info == null) return;
    	delete(record, info);
    }
    
    /**
     * Delete a NSField(s) from the NSRecord specified by the <b>WmPathItem Array</b>.
     * This method is same as method 1 except it receives an array of WmPathItems
     * to process a field. Nothing is deleted if an intermediate field is missing,
     * is not a NSRecord or is a NSRecordRef.
     *@param record NSRecord to use as base record
     *@param path array of WmPathItem[]
     */
    public static void delete(NSRecord record, WmPathItem path[]) {
        if ((record == null) || (path == null) || (path.length == 0)) return;
        NSField field;
        NSRecord record1 = record;
        int len = path.length-1;
        for (int i=0; i<len; i++) {
                // get is used rather than create, so a delete never builds missing intermediate
                // records.
                field = get(record1, path[i]);
                // Checked before the NSRecord test so that a NSRecordRef is never descended into.
                if (field instanceof NSRecordRef) return;
                if (!(field instanceof NSRecord)) return;
                    record1 = (NSRecord) field;
        }
	delete(record1, path[len]);
    }


    /**
     * Dimensionality Check, if nodeDimension == -1, then return true.
     *@param field NSField
     *@param path WmPathItem
     *@return boolean true if NSField dimension matches the nodeDimension from <b>WmPathItem</b>, 
     *        otherwise false.
     */
    public static boolean dimCheck(NSField field, WmPathItem path) {
        if ((field == null) || (path == null)) return false;
        // -1 means the path gave no dimension, so any field dimension matches.
        if (path.getNodeDimension() == -1) return true;
        return (path.getNodeDimension() == field.getDimensions());
    }	

	
    /**
     * Get a single NSField in a NSRecord specified by <b>WmPathItem</b>. This method does NOT 
     * return intermediate fields, it only returns the field defined by the
     * path item (by name, by position, by name and occurrence).
     * Lookup by UUID is not supported.
     *@param record NSRecord
     *@param path WmPathItem
     *@return the underlying NSField or NULL if not found.
     */
	public static NSField get(NSRecord record, WmPathItem path) {
        if ((record == null) || (path == null)) return null;
		// path types: 0 = by name, 1 = by position, 2 = by name and occurrence, 3 = by uuid
		if (path.getPathType() == WmPathItem.PATH_NAME) {
			// A by-name lookup returns the first match from getFieldByName without checking its
			// type or dimension.
			return record.getFieldByName(path.getName());
		} else if (path.getPathType() == WmPathItem.PATH_POSITION) {
			if (path.getPosition() < 0) return null;
			// By position, the field at that index must also match the path's name, type and
			// dimension. A field at the right index with another name gives null.
			NSField field =  record.getField(path.getPosition());
			if ((nameCheck(field, path)) && (typeCheck(field, path)) && (dimCheck(field, path))) 
				 return field;
		} else if (path.getPathType() == WmPathItem.PATH_COMBO) {
			NSField fields[] = record.getFieldsByName(path.getName());
			if (fields == null) return null;
			int pos = path.getPosition();
			// Here the position is the zero-based occurrence among fields of the same name. With
			// three fields named "a", occurrences 0 to 2 are valid and 3 gives null.
			if ((pos < 0) || (pos > (fields.length-1))) return null;
				return fields[pos];
		} else if (path.getPathType() == WmPathItem.PATH_COMPLEX) {
			LocalizedExceptionInfo info = new LocalizedExceptionInfo(NS_EXCEPTION_BUNDLE_BASE_NAME, NSExceptionBundle.NOT_SUPPORTED_YET,null);
			// A UUID lookup only prints a stack trace and falls through to null; nothing is thrown
			// to the caller.
			new Exception(info.formatMsgOnly()).printStackTrace();
		}
		return null;
    }

    /**
     * Get a single NSField in a NSRecord specified by a path string.
     * This method is same as method 1 except it receives a path String.
     * @see get(NSRecord, WmPathItem path)
     *@param record NSRecord
     *@param path String representation of path to field
     */
    public static NSField get(NSRecord record, String path) {
        WmPathItem p[] = WmPathInfo.parsePath(path);
        if (p == null) return null;
        return get(record, p);
    }
    
    /**
     * Get a single NSField in a NSRecord specified by <b>WmPathItem Array</b>. 
     * This method is same as method 1 except it receives an array of WmPathItems.
     * Returns NULL if an intermediate field is not a NSRecord.
     * @see get(NSRecord, WmPathItem path)
     *@param record NSRecord
     *@param path array of WmPathItem
     */
    public static NSField get(NSRecord record, WmPathItem path[]) {
        if ((record == null) || (path == null) || (path.length == 0)) return null;
        NSField field;
        NSRecord rec = record;
        int len = path.length-1;
	for (int i=0; i<len; i++) {
            	field = get(rec, path[i]);
            	// Unlike create, a missing or non-record intermediate gives null rather than that
            	// intermediate field.
            	if (!(field instanceof NSRecord)) return null;
            	rec = (NSRecord) field;
	}
	return get(rec, path[len]);
    }
    
    /**
     * Get an absolute position of a field in the base record. This method returns an absolute
     * position of a field specified by a new path.
     * Returns -1 if not found.
     *@param base NSRecord
     *@param path WmPathItem
     */
   public static int getAbsPosition(NSRecord base, WmPathItem path) {
        if ((base == null) || (path == null)) return -1;
        NSField field = get(base, path);
        if (field == null) return -1;
	// The position is found by identity among the base record's own fields. Only a field reached
	// with this single path item can give a non-negative result.
	int len = base.getFieldCount();
	for (int j=0; j<len; j++) {
		if (field == base.getField(j)) return j;
	}
	return -1;
    }

   /**
    * Get the absolute positions of the fields along the path, one per path item.
    * Entries stay -1 from the depth where no field is found; returns NULL if a
    * found field is not among the field nodes of its parent.
    *@param base NSRecord
    *@param path WmPathItem[]
    */
  public static int[] getAbsPosition(NSRecord base, WmPathItem path[]) {
       if ((base == null) || (path == null) || (path.length == 0)) return null;
       int pos[] = new int[path.length];
       // -1 marks depths that were not resolved. The early returns keep it, so three items with
       // the second one missing give [p0, -1, -1].
       for (int i=0; i<pos.length; i++) pos[i] = -1; 
       NSField f; NSField fields[];
       NSRecord rec;
       rec = base;
       for (int i=0; i<path.length; i++) {
       	  if (rec == null) return pos;
       	  f = get(rec, path[i]);
	  if (f == null) return pos;
          //look for the absolute position among the field nodes of the current record
          fields = rec.getFieldNodes();
          if (fields != null) {
	  	for (int j=0; j<fields.length; j++) {
		    if (f == fields[j]) {pos[i] = j; break;}
		}
          }
	  // Null, rather than -1, signals that a field was found but is not among its parent's field
	  // nodes.
	  if (pos[i] == -1) return null;
       	  // A non-record at a non-final depth sets rec to null, so the remaining entries stay -1.
       	  if (f instanceof NSRecord) rec = (NSRecord) f; else rec = null;
      }     		
      return pos;
 }

   /**
     * This method is like get(NSRecord, WmPathItem) except it receives a path
     * string and looks up every path item by name only, ignoring position or UUID.
     *@param record NSRecord to use as base record
     *@param path String representation of path to field
     */
    public static NSField getByPathName(NSRecord record, String path) {
        if ((record == null) || (path == null) || (path.length() == 0)) return null;
		WmPathItem info[] = WmPathInfo.parsePath(path);
		if (info == null) return null;
			// Every freshly parsed item is forced to a by-name lookup, which ignores any position
			// in the string.
			for (int i=0; i<info.length; i++)
				info[i].setPathType(0);
		return get(record, info);
    }    


    /**
     * Get an intersection of records specified by path strings.
     * Not implemented; always returns NULL.
     *@param base NSRecord to use as base record
     *@param paths array of String representation of path to field
     */
    public static NSRecord getIntersection(NSRecord base, Object paths[]) {
        if ((base == null) || (paths == null) || (paths.length == 0)) return null;
		return null;
    }
		
    /**
     * Name Check, determines if the <b>WmPathItem.name</b> field is identical to the 
     * <b>NSField.name</b>, equivalent check of "name" attribute in a string path. 
     * Returns false if either name is missing.
     *@param field NSField
     *@param path WmPathItem
     *@return true if identical, otherwise false
     */
    public static boolean nameCheck(NSField field, WmPathItem path) {
        if ((field == null) || (path == null)) return false;
	// A missing name never matches, even when both names are null.
	if ((field.getName() == null) || (path.getName() == null)) return false;
	return ((path.getName()).equals(field.getName()));
    }    	


    /**
     * Adds a NSField to the NSRecord specified by the <b>WmPathItem</b>.
     * If a field is already defined by the path, then it will replace it.
     * Otherwise the field is added or inserted according to the path type.
     * Paths by UUID are not supported.
     *
     *@param record NSRecord to use as base record
     *@param field NSField
     *@param path WmPathItem where to put the field at
     */
	public static NSField put(NSRecord record, NSField field, WmPathItem path) {
        if ((record == null) || (field == null) || (path == null)) return null;
		// An existing field is replaced in place: the old one is removed and the new one is
		// inserted at the same index.
		NSField field1 = get(record, path);
		if (field1 != null) {
			NSField fields[] = record.getFieldNodes();
			if (fields != null) {
				for (int i=0; i<fields.length; i++) {
					if (field1 == fields[i]) {
						record.removeField(field1);
						record.insertFieldAt(field,i);
						return field;
					}
				}
			}
		}
		if (path.getPathType() == WmPathItem.PATH_NAME) {
			return record.addField(field);
		} else if (path.getPathType() == WmPathItem.PATH_POSITION) {					
			if (path.getPosition() < 0) return null;
			// A position at or past the end appends instead. With 5 fields and position 9, the
			// field becomes the sixth.
			if (path.getPosition() >= record.getFieldCount()) return record.addField(field);
			return record.insertFieldAt(field, path.getPosition()); 
		} else if (path.getPathType() == WmPathItem.PATH_COMBO) {
			if (path.getPosition() < 0) return null;
			NSField[] fields = record.getFieldsByName(path.getName());
			// If there are fewer same-named fields than the requested occurrence, the field is
			// appended. Two fields named "a" and occurrence 4 give a third "a" at the end.
			if ((fields == null) || (fields.length <= path.getPosition())) {
				return record.addField(field); 
			} else {
				field1 = fields[path.getPosition()];
				fields = record.getFieldNodes();
				if (fields != null) {
					for (int i=0; i<fields.length; i++)
						if (fields[i] == field1) return record.insertFieldAt(field,i);
					return null;
				} else {
					return null;
				}
			}
		} else if (path.getPathType() == WmPathItem.PATH_COMPLEX) {
			LocalizedExceptionInfo info = new LocalizedExceptionInfo(NSExceptionBundle.class, NSExceptionBundle.NOT_SUPPORTED_YET,null);
			new Exception(info.formatMsgOnly()).printStackTrace();
		}
		return null;
    }	
    
    
    /**
     * Puts the <b>NSField</b> at the specified path for the stated <b>NSRecord</b>.
     * This method is same as method 1 except it receives an array of WmPathItems.
     * Intermediate fields are created as needed; if one of them is not a NSRecord,
     * that field is returned.
     *@param record NSRecord to use as base record
     *@param field field to put
     *@param path array of WmPathItem[] to put field at
     */
    public static NSField put(NSRecord record, NSField field, WmPathItem path[]) {
        if ((record == null) || (field == null) || (path == null) || (path.length == 0)) return null;
        NSField field1;
        NSRecord rec = record;
        int len = path.length-1;
	for (int i=0; i<len; i++) {
            	// Missing intermediate records are created on the way, so put can build the whole
            	// path before placing the field.
            	field1 = create(rec, path[i]);
            	if (!(field1 instanceof NSRecord)) return field1;
            	rec = (NSRecord) field1;
	}
	return put(rec, field, path[len]);
    }

    /**
     * Type Check, determines if the <b>WmPathItem.type</b> field is identical to the 
     * <b>NSField.type</b>, equivalent check of "type" attribute in a string path. 
     * The check is only performed if the type is specified.
     *
     * <b>Additional Note:</b> If WmPathItem.type is a record type, then any record flavor
     * is allowed. 
     *@param field NSField
     *@param path WmPathItem
     *@return true if identical, otherwise false.
     */
    public static boolean typeCheck(NSField field, WmPathItem path) {
        if ((field == null) || (path == null)) return false;
        if (path.getType() == WmPathItem.TYPE_ANY) return true;
        //check record flavors
        if (NSField.isRecordType(path.getType())) return NSField.isRecordType(field.getType());
	    return (path.getType() == field.getType());
    }
}
