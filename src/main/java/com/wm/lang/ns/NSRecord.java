package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.resources.NSExceptionBundle;
import com.wm.util.LocalizedExceptionInfo;
import com.wm.util.QName;
import com.wm.util.Values;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * 	NSRecord represents the container (or sequence) complex type.
 *
 */
public class NSRecord extends NSField {
	
    public static final String TYPE_KEY = "record";

    public static final NSType TYPE = NSType.create(TYPE_KEY);
    
    // localized exception message base name
	public static final String NS_EXCEPTION_BUNDLE_BASE_NAME = "com.wm.lang.ns.resources.NSExceptionBundle";

  /**
   * fields is a Vector of NSField nodes that are a part of this
   * record.
   */
    Vector		fields;			// list of fields (which can be NSRecords)

  /**
   * closed is a boolean that is true when the optional
   * attribute =closed has been specified to indicate that 
   * there can be no fields beyond what has already been defined.
   */
    boolean		closed;

  /**
   * The eventDescription indicates whether this record is an
   * event type and if so, specifies the event archetype:
   * published, subscribed, or both.
   */
    EventDescription eventDescription;
    
  /**
   * expand indicates whether the record is to be rendered
   * in an expanded fashion.
   */
    boolean expand;


    /**
     * The currently selected field.
     */
    NSField currentField;
    
    /**
     * key constants
     */
    public static final String KEY_NSR_FIELDS = "rec_fields";
    public static final String KEY_NSR_CLOSED = "rec_closed";
    public static final String KEY_NSR_EVENT_DESCRIPTION = "eventDescription";
    public static final String KEY_NSR_EXPAND = "expand";
	private QName schemaTypeName;
    public static final String KEY_NSR_SCHEMA_TYPE = "schemaType";

  /**
   * Delimiter of the path components in a search string.
   */
      
    public static final String SEARCH_DELIMITER = "/";


  /**
   * Creates an unnamed NSRecord. 
   */
    public NSRecord(Namespace ns) {
        // This creates an unnamed record with dimension 0.
        this(ns, (String) null, 0);
    }
    
    /**
     * Package constructor to create from a generic record.
     */
    NSRecord(Namespace ns, IData values) {
    	// This constructor leaves fields as the base constructor leaves them.
    	super(ns, values);
    }
    /**
     * a constructor to be called by NSRecordRef, 
     * so we can set the type to be record ref not record
     */
    NSRecord(Namespace ns, NSType ntype, String fname, int ftype, int dim) {
        super(ns, ntype, fname, ftype, dim);
        // The fields list is not allocated by this constructor.
        closed = false;
    }
    
    /**
     * Package constructor to create from a generic record held in Values.
     */
    NSRecord(Namespace ns, Values values) {
    	super(ns, (IData) values);
    }

  /**
   * Build an NSRecord
   */
    public NSRecord(Namespace ns, String name, int dim) {
    	super(ns, TYPE, name, 2, dim);
        fields = new Vector(1);
        closed = false;
    }


    // INTERNAL ==============================================================

  /**
   * Adds a fully-formed NSField node to the list of existing fields.
   * @param field NSField to add.
   * @return added NSField (same field).
   */
    public NSField addField(NSField field) {
        if (field == null)
            return null;

		// The parent is set before the field is added, and upward walks such as checkPath depend
		// on it. Duplicate names are allowed, which is why getFieldsByName can return several
		// fields.
		field.setParent(this);
        fields.addElement(field);
        return field;
    }

  /**
   * Builds a new field in the list of fields.
   * @param name Name of the field.
   * @param type Type of field (i.e., NSType.NS_STRING, etc.).
   * @param dim Field dimension (number of sub-levels below this field).
   * @return Created NSField.
   */
    public NSField addField(String name, int type, int dim) {
        return addField(name, type, dim, (String) null);
    }

  /**
   * Builds a new field in the list of fields.
   * @param name Name of the field.
   * @param type Type of field (i.e., NSType.NS_STRING, etc.).
   * @param dim Field dimension (number of sub-levels below this field).
   * @param nsname Namespace name towards which field is pointing.
   * @return Created NSField.
   */
    public NSField addField(String name, int type, int dim, String nsname) {
       NSField field = createField(name, type, dim, nsname);
       return addField(field);
       
    }

  /**
   * Checks whether a path component exists above the given NSField node.
   */
    boolean checkPath(NSField fndField, String[] tokens, boolean isCase, boolean isWholeWord)
    {
        // Tokens are matched from the second-to-last back to the first, each against the next
        // record up. For example, with ["a","b","c"] the found field "c" must have a parent
        // matching "b" and a grandparent matching "a". With isWholeWord false, each of these is a
        // partial match.
        for (int i = (tokens.length - 2); i >= 0; i--)
        {
            NSRecord		rec = fndField.getParentRecord();
            if (rec == null)
            	return false;
            String		testName = rec.getName();

	    // special case: if the parent record has no name, but the parent of it is a recordref, 
	    // then pick up the name from the recordref (e.g. don't use "" as record name in case of recordref)
	    if (testName == null && rec.getParentRecord() instanceof NSRecordRef)
		testName = rec.getParentRecord().getName();
            
            if (test(testName, tokens[i], isCase, isWholeWord) == false)
            {
	    	return false;
            }
	    fndField = rec;
        }
	
	return true;
    }


    // INTERFACE =============================================================

    /**
	 * Returns the field for the specified path. The root of the path points to this record.
	 * @return field node for the specified path or null if not found.
	 */
    public NSField findFromPath(String path) {
		return NSRecordWmPathProcessor.get(this, path);	
	}
    
    /**
	 * Merges the path indicated onto this record. 
	 * The new path will be added if it is not existent under this record.
	 */
    public void mergePath(String fieldPath, Namespace ns) {
        mergePath(this, fieldPath, ns);
	}
    
    /**
     * merge the specified record into this record
     * Similar to java.util.HashMap#putAll(Map)
     */
    public void mergeRecord(NSRecord record) {
    	NSRecordUtil.mergeRecord(record, this);
    }
    
    public static void mergeField(NSRecord record, NSField field) {
    	mergeField(record, field, record);
    }
    
    /**
     * If the field does not exist in the record, then put the field into record as a new one. 
     * If the same type of the field exists in the record, then merge the field into it. 
     * Otherwise add the field in. 
     */
    private static void mergeField(NSRecord record, NSField field, NSRecord possibleRecursiveRecord) {
    	NSRecordUtil.mergeField(field, record, possibleRecursiveRecord);
    }

    /**
	 * Merges the path indicated onto the given target record. 
	 * The new path will be added if it is not existent under the given record.
	 */
    public static void mergePath(NSRecord record, String path, Namespace ns) {
    	NSRecordWmPathProcessor.create(record, path);
	}
    
  /**
   * Stores the field that was selected in a viewer.
   */
      public void
    setSelectedField ( NSField field )
    {
	currentField = field;
    }
    

  /**
   * Returns the field that was selected in a viewer.
   */
      public NSField
    getSelectedField ( )
    {
	return currentField;
    }


  /**
   * Returns the value options if they are an IData array, otherwise null.
   */
      public IData []
    getValueOptions ( )
    {
        // Options holding anything other than an IData array read as null here.
        if (options instanceof IData[] )
          return (IData[]) options;

	return null;
    }

    
  /**
   * Sets the value options.
   */
      public void
    setValueOptions ( IData [] val )
    {
	options = val;
    }

      public String []
    getStringOptions ( )
    {
	// Always null for records.
	return null;
    }
	

  /**
   * Checks whether this list contains the given field.
   * @param field Field to test.
   * @return Current index of field, or -1 if not found in this list of fields.
   */
    public int indexOfField(NSField field) {
        return fields.indexOf(field);
    }

  /**
   * Retrieves a field from this list of fields.
   * @param index Index number of field.
   * @return NSField at that index.
   */
    public NSField getField(int index) {
        // Out-of-range indexes return null, and the tree walks rely on that to detect the end of a
        // record's fields.
        if (fields != null && index >= 0 && index < fields.size()) {
            return (NSField) fields.elementAt(index);
        } else
            return null;
    }

  /**
   * Gets matching field from list of fields.
   * @param name Name of field to locate.
   * @param type Type of field to locate (i.e., NSType.NS_STRING, etc.).
   * @param dim Field dimension of field to locate (number of sub-levels below this field).
   * @return NSField if found, or null.
   */
    public NSField getField(String name, int type, int dim) {
     synchronized (fields)
     {
        int		iSize = fields.size();

        for (int i = 0; i < iSize; i++) {
            NSField field = (NSField) fields.elementAt(i);
            String nm = field.getName();
            // All three of name, type and dimensions must match. The first such field in list
            // order is returned.
            if (nm != null && nm.equals(name)) {
                if (type == field.getType()
                    && dim == field.getDimensions()) {
                    return field;
                }
            }
        }
      }
        return null;
    }

    
  /**
   * Find field with the given name.
   * @param name Name of field where search is based.
   * @return Matching NSField.
   */
    public NSField getFieldByName(String name) {
        if (fields == null)
            return null;

     synchronized (fields)
     {
        int		iSize = fields.size();

        for (int i = 0; i < iSize; i++) {
       	    String nm = ((NSField) fields.elementAt(i)).getName();
            if (nm != null && nm.equals(name)) {
                return (NSField) fields.elementAt(i);
            }
        }
      }
	return null;
    }

    
  /**
   * Returns the count of field nodes that belong to this record.
   * @return Number of fields.
   */
    public int getFieldCount() {
      synchronized (fields)
      {
    	return fields.size();
      }
    }

    
  /**
   * Returns an array of NSField nodes that belong to this record.
   * @return NSFields array.
   */
    public NSField[] getFieldNodes() {
      // The array is a snapshot. Changing it does not change the record, and later changes to the
      // record do not show in it.
      synchronized (fields)
      {
        NSField[] fld = new NSField[fields.size()];
        fields.copyInto(fld);
        return fld;
      }
    }
    
    /**
     * Returns all fields with the given name, or null if there are none.
     */
    
    public NSField[] getFieldsByName(String name){
    	// Returns null rather than an empty array when nothing matches or the record has no
    	// fields.
    	if(fields == null || fields.size() == 0)
    		return null;
    	Vector v = new Vector();
    	synchronized(fields) {
    		int iSize = fields.size();
    		for(int i = 0 ; i<iSize ; i++){
    			String nm = ((NSField) fields.elementAt(i)).getName();
    			if(nm != null && nm.equals(name)){
    				v.addElement((NSField) fields.elementAt(i));
    			}
    		}
    	}
    	if(v.size() > 0) {
    		NSField[] fld = new NSField[v.size()];
    		v.copyInto(fld);
    		return fld;
    	}
    	return null;
    	
    }
    
  /**
   * Returns the field nodes of this record.
   * @return Array of NSFields.
   */
    public NSField[] getFields() {
        NSField[] fld;

        // Like getFieldNodes, this is a snapshot, but it is taken without locking the list.
        fld = new NSField[fields.size()];
        fields.copyInto(fld);
        return fld;
    }

  /**
   * Set this record to closed mode.  No additional fields can be added.
   * @param isClosed Boolean (true if closed, false if not).
   */
    public void setClosed(boolean isClosed) {
        closed = isClosed;
    }

  /**
   * Get this record's closed mode.  No additional fields can be added.
   * @return Boolean (true if closed, false if not).
   */
    public boolean isClosed() {
        return closed;
    }

    
  /**
   * Record rendering should be in expanded or contracted mode.
   * @param expand Boolean (true if expanded).
   */
    public void setExpanded(boolean expand) {
        this.expand = expand;
    }

  /**
   * Record rendering should be in expanded or contracted mode.
   * @return Boolean (true if expanded).
   */
    public boolean isExpanded() {
        return expand;
    }
    
  /**
   * Publishing / Subscription info for this record.
   * @return EventDescription instance.
   */
      public EventDescription
    getEventDescription ( )
    {
	return eventDescription;
    }

    
	/**
	 * get schema type name for this record
	 * @return {@link QName} that specifies the schema type name for this record. 
	 */
      public QName
    getSchemaTypeName ( )
    {
	return schemaTypeName;
    }

	/**
	 * set schema type name for this record
	 */
      public void
    setSchemaTypeName ( QName schemaTypeName )
    {
	this.schemaTypeName = schemaTypeName;
    }


  /**
   * Determine whether this record is an event type.
   * @return true if this record has an event description.
   */
    public boolean isPublishable() {
        return eventDescription != null;
    }

    public boolean isIdenticalTo(NSRecord anotherRecord) {
        if (anotherRecord == null)
            return false;
        else {
            // Identity is by the same NSName object, not by equal names. Unnamed records are never
            // identical, not even to themselves.
            return (getNSName() != null) && (getNSName() == anotherRecord.getNSName());
        }
    }
    
  /**
   * Inserts a fully-formed NSField node into the list of existing fields at the given location.
   * @param field NSField to add.
   * @param index Index location of field.
   * @return added NSField (same field).
   */
    public NSField insertFieldAt(NSField field, int index) {
        if (field == null)
            return null;

        // Vector rejects an index below zero or above the current size. Inserting at size appends.
        field.setParent(this);
        fields.insertElementAt(field, index);
        return field;
    }

  /**
   * Registers this record with the current event type registry if it is publishable.
   */
    public boolean register() {
        // Records without an event description are not registered. The result is true either way.
        if (isPublishable()) {
            EventTypeRegistry etr = EventTypeRegistry.current();
            etr.register(this);
        }

        return true;
    }

   /**
   * Erases all fields from the records list of fields.
   */
    public void removeAllFields() {
        fields.removeAllElements();
    }

  /**
   * Removes field from the records list of fields.
   * @param index Index of field to erase.
   */
    public void removeField(int index) {
        // An out-of-range index is ignored rather than thrown.
        if (index<0 || index>=fields.size())
          return;
        else
          fields.removeElementAt(index);
    }

  /**
   * Removes field from the records list of fields.
   * @param field Field to erase.
   */
    public void removeField(NSField field) {
        fields.removeElement(field);
    }

  /**
   * Rearranges the field order for this record.
   * @param field Field to find and move within fields collection.
   * @param index New target index.
   */
    public void reorderField(NSField field, int index) {
     synchronized (fields)
     {
	try		// just in case
	{
            int idx = fields.indexOf(field);
            if (idx <= -1) return;
            if (idx == index) return;
            // With a target at or beyond the current size, the order is left unchanged. Removing
            // before inserting makes index the field's final position.
            if (index < fields.size()) {
                fields.removeElementAt(idx);
                fields.insertElementAt(field, index);
            }
	} catch ( Exception e ) {
	    // ignore
	}
      }
    }

  /**
   * Moves the field up or down within this record.
   * @param field Field to find and move within fields collection.
   * @param index Offset by which the field is moved.
   */
    public void orderField(NSField field, int index) {
     synchronized (fields)
     {
	try		// just in case
	{
            int idx = fields.indexOf(field);
            if (idx < 0) return;
            int newIdx = idx + index;

            // The field is inserted before the old copy is removed. Moving down, the insertion
            // lands after idx, so idx still points at the old copy. For example, [A,B,C,D] with B
            // moved by +2 becomes [A,B,C,B,D] and then [A,C,B,D]. B ends at index 2, one short of
            // idx + index.
            if (newIdx > idx) {
                fields.insertElementAt(field, newIdx);
                fields.removeElementAt(idx);
            } else if (newIdx < idx) {
                // Moving up, the insertion lands before the old copy and shifts it right by one,
                // hence idx + 1. For example, [A,B,C,D] with C moved by -2 becomes [C,A,B,C,D] and
                // then [C,A,B,D].
                fields.insertElementAt(field, newIdx);
                fields.removeElementAt(idx + 1);
            }
	} catch ( Exception e ) {
	    // ignore
	}
      }
    }
    
  /** Determine whether the record tree is recursive (contains at least
    * one recordRef that appears at least twice in any given path).
    */
      public boolean
    isRecursive ( )
    {
    	// prepare hashtable and this record
        NSRecord parentRef = parent;
        // The walk stays inside this record's subtree because the parent link is cleared for its
        // duration. Each return below restores it first, so any new exit path must also put back
        // parentRef.
        parent = null;
        Hashtable hs = new Hashtable();

	// put this record as first object to be checked for recursion
	NSName thisName = getNSName();
	if (thisName != null) {
		// The map holds the full target name of each record reference and the path where it was
		// first met. This record is seeded under its own name, so a reference back to it inside
		// its own tree counts as recursion.
		hs.put(thisName.getFullName(), getPath());
	}
	
	// walk down the record and check refs
	NSField start = this;
	while (true){
	    // find the next recordref. if there is none, then exit with false
	    NSRecordRef next = getNextRecordRef(start);
	    if (next == null) {
		parent = parentRef;
	        return false;
	    }
	
	    // if hashtable contains this recordref then check paths, if current path starts with path from map, then exit with true
	    String nextTarget = next.getTargetName().getFullName();
	    if (hs.containsKey(nextTarget)) {
		    String path1 = (String)hs.get(nextTarget);
		    // Recursion means the repeated reference sits below the earlier one with the same
		    // target. A prefix match on paths decides that. For example, a stored "a/b" and a new
		    // path "a/b/c/d" is recursive, while a sibling branch "a/x" is not.
		    if (next.getPath() != null && next.getPath().startsWith(path1)){
		    	parent = parentRef;
		    	return true;
		    }
	    }
	
	    // store in hashtable record name with path
	    hs.put(nextTarget, next.getPath());
	    start = next;
	}
    }


    private Vector createFields(Vector v) {
        // A missing list yields an empty Vector rather than null.
        if (v == null)
            return new Vector();

        int vSize = v.size();
        Vector nv = new Vector(vSize);
        for (int i = 0; i < vSize; i++) {
            Object o = v.elementAt(i);
            NSField fld = null;
            // Entries that are not IData, or that NSField.create turns into null, are dropped. The
            // result can be shorter than the input.
            if (o instanceof IData) {
                IData val = (IData) o;
                fld = NSField.create(ns, val);
            }
            if (fld != null) {
                // Each rebuilt field's parent is set to this record so that the upward path walks
                // work on it.
                fld.setParent(this);
                nv.addElement(fld);
            }
        }
        return nv;
    }

    private Vector createFields(IData[] v) {
        if (v == null)
            return new Vector();

        Vector nv = new Vector(v.length);
        for (int i = 0; i < v.length; i++) {
            IData val = v[i];
            NSField fld = NSField.create(ns, val);
            if (fld != null) {
                fld.setParent(this);
                nv.addElement(fld);
            }
        }
        return nv;
    }

    /**
     * a wrapper for NSRecordUtil#createField(String, int, int, Namespace, String)
     */
    public NSField createField(String name, int type, int dim, String nsname) {
    	return NSRecordUtil.createField(name, type, dim, getNamespace(), nsname);
    }
    
   
    /**
     * <p>create a field from sample value
     * @return NSField that derives from the specified value or null if no field has derived.
     * @see NSRecordUtil#createFromSample(Namespace, Object, String) 
     */ 
    public static NSField createFromSample (Namespace ns, Object o, String name) {
    	return NSRecordUtil.createFromSample(ns, o, name);
    }
    
    /**
     * shortcut function of {@link #createFromSample(Namespace, Object, String)} passing namespace of null and name of null
     * @see #createFromSample(Namespace, Object, String)
     */
    public static NSField createFromSample (Object value) {
    	return NSRecordUtil.createFromSample(null, value, null);
    }
    
    /**
     * shortcut function of {@link #createFromSample(Namespace, Object, String)} passing namespace of null
     * @see #createFromSample(Namespace, Object, String)
     */
    public static NSField createFromSample (Object o, String name) {
    	return NSRecordUtil.createFromSample(null, o, name);
    }
    
    /**
     * Creates a record from the given values, or returns null if there are none.
     */
    public static NSRecord createRecord(Namespace ns, IData values){
    	if (values == null) return null;
    	return new NSRecord(ns, values);
    }

    /**
     * Creates a record from the given values, or returns null if there are none.
     */
    public static NSRecord createRecord(Namespace ns, Values values){
    	if (values == null) return null;
    	return new NSRecord(ns, values);
    }

    /**
     * Invoked in response to "clone" request
     */
    public Object deepClone() {
    	return NSRecordUtil.deepClone(this, false);
    }
    
    /**
     * Invoked in response to "deepClone" request
     */
	public Object deepClone(boolean cloneContentType) {
    	return NSRecordUtil.deepClone(this, cloneContentType);
	}
    	
   /**
     * @see NSRecordWmPathProcessor#delete(NSRecord, String)
     */
    public static void deletePath(NSRecord record, String path) {
    	NSRecordWmPathProcessor.delete(record, path);
    }
    
  /**
   * Locates the next field after the start node whose name matches the test
   * parameter, walking the tree depth-first.  Repeated recordrefs are tracked
   * only if this record is recursive.
   *
   * @param test	Field name to search for.
   * @param start	Starting NSField.
   * @param isCase	Match case flag.
   * @param isWholeWord 	Whole word flag.  False = partial matches only.
   * @return NSField, or null if not found.
   */
    NSField find(String test, NSField start, boolean isCase, boolean isWholeWord) {
    	// Repeated record references are only tracked when the tree is recursive. In a
    	// non-recursive tree, every occurrence of a shared reference is walked in full.
    	Hashtable recurs = null;
    	if (isRecursive()) {
    		recurs = new Hashtable();
    	}
        String compare;
        do {
	    // The start field itself is never tested here. The search begins at the field after it in
	    // depth-first order.
	    start = getNextField(start, recurs);
	    if (start == null) {
		return null;
            }
            compare = start.getName();
          
        } while (test(compare, test, isCase, isWholeWord) == false);
        return start;
    }
      
      
    /**
     * Locates a field by the /-delimited path indicated by <code>test</code>parameter.  The search 
     * recurses into NSRecordRef and NSRecord nodes.
     *
     * @param test	Field name to search for.
     * @param start	First node to search (can be null).
     * @param isCase	Match case flag.
     * @param isWholeWord 	Whole word flag.  False = partial matches only.
     * @param includeStart Should this node (first node) be included in the
     * 		search, or is it just the starting point?
     * @return NSField, or null if not found.
     */
    public NSField find(String test, NSField start, boolean isCase, boolean isWholeWord, boolean includeStart)
    {
        if (test == null)
            return null;

    // Only the search text is upper-cased here. test() folds only the candidate name, so every
    // token passed on to find() and checkPath() must already be upper-case when isCase is false.
    if (isCase == false) {
    	test = test.toUpperCase();
    }
    
    // StringTokenizer drops empty components, so "/a//b/" yields ["a","b"]. The last token is the
    // field name searched for. The earlier tokens must match the names of its enclosing records.
    String[] tokens = getTokens(test);
      test = tokens[tokens.length - 1];
      if (start == null) {
          start = this;
      }
      
      if (includeStart) {
          String compare = start.getName();
          boolean found = test(compare, test, isCase, isWholeWord);
          if (found) {
              if (tokens.length == 1)
                  return start;
              
              if (checkPath(start, tokens, isCase, isWholeWord))
                return start;
          }
      }
        
        NSField fndField;
        do {
            fndField = find(test, start, isCase, isWholeWord);
        if (fndField == null) {
            return null;
        }
        else if(tokens.length == 1)
          return fndField;
        // Resuming from the rejected match makes the next find() start after it, so the same field
        // is never returned twice in this loop.
        start = fndField;  // keep looking
        
        } while (checkPath(fndField, tokens, isCase, isWholeWord) == false);
        
        return fndField;
    }
    
    public NSField [] findAll(String test, boolean isCase, boolean isWholeWord, boolean includeStart){
    	Vector nodes = new Vector();
    	NSField found = null;
    	// Each call resumes after the previous match, so the loop ends when the depth-first walk
    	// runs past the last matching field.
    	for(found = find(test, null, isCase, isWholeWord, includeStart);found!=null; found = find(test, found, isCase, isWholeWord, false))
    		nodes.add(found);
    	// return null if no match, otherwise all the matches
    	if(nodes.size()==0)
    		return null;
    	NSField[] nodeList = new NSField[nodes.size()];
    	return (NSField[])nodes.toArray(nodeList);
    }


    /**
     * Locates a field by the /-delimited path indicated by <code>path</code>parameter.
	 * @param record	Record the path is relative to.
     * @param path	Field path to search for.
     * @return NSField, or null if not found.
     */
    public static NSField findFromPath(NSRecord record, String path) {
        return NSRecordWmPathProcessor.get(record, path);
     }

    /**
     * Locates the field for the given path name, relative to this record.
     * @param path path name of the field
     * @return NSField, or null if not found.
     */
    public NSField findFromPathName(String path) {
        return NSRecordWmPathProcessor.getByPathName(this, path);
     }
    
    public IData getAsData() {
    	IData val = super.getAsData();
    	IDataCursor ic = val.getCursor();	
        // This stores the live fields Vector itself, so later changes to the record show up in the
        // returned data.
        ic.insertAfter(KEY_NSR_FIELDS, fields);
        // Closed is written only as "true". An open record writes null rather than "false".
        ic.insertAfter(KEY_NSR_CLOSED, closed?"true":null);
        if (schemaTypeName != null) {
        	ic.insertAfter(KEY_NSR_SCHEMA_TYPE, schemaTypeName.getValues());
        }
        if (eventDescription != null) {
        	ic.insertAfter(KEY_NSR_EVENT_DESCRIPTION, eventDescription.getValues());
        }
        ic.destroy();
        
    	return val;
    }

    public void setFromData(IData val) {
        super.setFromData(val);
        IDataCursor ic = val.getCursor();
        try {
            // Closed is applied before the fields check, so it takes effect even when no fields
            // entry is present.
            if (ic.first(KEY_NSR_CLOSED)) {
                closed = IDataUtil.getBoolean(ic);
            }
            Object f = IDataUtil.get(ic, KEY_NSR_FIELDS);
            IData schemaType = (IData) IDataUtil.get(ic, KEY_NSR_SCHEMA_TYPE);
            IData ed = (IData) IDataUtil.get(ic, KEY_NSR_EVENT_DESCRIPTION);
            // Without a fields entry, the schema type and event description are not applied
            // either, and the current fields stay as they are.
            if (f == null)
                return;
            if (f instanceof Vector) {
                fields = createFields((Vector) f);
            } else if (f instanceof IData[]) {
                fields = createFields((IData[]) f);
            } else {
                LocalizedExceptionInfo lei = new LocalizedExceptionInfo(NSExceptionBundle.class,
                        NSExceptionBundle.UNKNOWN_FIELD_TYPE, null);
                throw new RuntimeException(lei.formatMsgOnly());
            }
            if (schemaType != null) {
                schemaTypeName = QName.create(schemaType);
            }
            if (ed != null) {
                eventDescription = EventDescription.create(ed);
            }
        } catch (Exception e) {
            throw (e instanceof RuntimeException) ? (RuntimeException) e : new RuntimeException(e);
        } finally {
            ic.destroy();
        }
    }
    
    public Values getValues() {
        Object[][] o = {
                {KEY_NSR_FIELDS, fields},
                {KEY_NSR_CLOSED, closed?"true":null},
                {KEY_NSR_SCHEMA_TYPE, schemaTypeName != null ? schemaTypeName.getValues() : null},
                {KEY_NSR_EVENT_DESCRIPTION, eventDescription != null ? eventDescription.getValues() : null}
        };        
    	// The record keys are layered over the base field values. The fields entry is the live
    	// Vector, as in getAsData.
    	return super.getValues().copyFrom(new Values(o));
	}

    public void setValues(Values val) {
        super.setValues(val);
        try {
            // Closed is read before the fields check, so it is applied even when no fields entry
            // is present.
            closed = val.getBoolean(KEY_NSR_CLOSED);
            Object f = val.get(KEY_NSR_FIELDS);
            Values schemaType = val.getValues(KEY_NSR_SCHEMA_TYPE);
            Values ed = val.getValues(KEY_NSR_EVENT_DESCRIPTION);
            // As in setFromData, a missing fields entry also skips the schema type and event
            // description.
            if (f == null)
                return;
            if (f instanceof Vector) {
                fields = createFields((Vector) f);
            } else if (f instanceof IData[]) {
                fields = createFields((IData[]) f);
            } else {
                LocalizedExceptionInfo lei = new LocalizedExceptionInfo(NS_EXCEPTION_BUNDLE_BASE_NAME,
                        NSExceptionBundle.UNKNOWN_FIELD_TYPE, null);
                throw new RuntimeException(lei.formatMsgOnly());
            }
            if (schemaType != null) {
                schemaTypeName = QName.create(schemaType);
            }
            if (ed != null) {
                eventDescription = EventDescription.create(ed);
            }
        } catch (Exception e) {
            throw (e instanceof RuntimeException) ? (RuntimeException) e : new RuntimeException(e);
        }
    }


  /**
   * Get next field, doing a depth-first search.
   */
    NSField getNextField(NSField current, Hashtable recurs) {
        // A reference whose target is already on the current path is not entered. The walk skips
        // its subtree, which keeps a recursive tree from looping forever.
        if (current instanceof NSRecordRef && recurs != null)
        {	// store path of first traversal into recordref
        	// the path is used to decide whether a repeated recordref is a recursion
        	String refName = ((NSRecordRef)current).getTargetName().getFullName();
            if (recurs.containsKey(refName)) {
                return getNextRecurs(current, recurs);
            }
            // This records the path of the first traversal into the reference. getNextRecurs
            // removes the entry again when the walk climbs out of it.
            recurs.put(refName, current.getPath());
        }

        if (current instanceof NSRecord)
        {
            NSRecord currentRec = (NSRecord) current;
            NSField next = currentRec.getField(0);
            if (next != null)
                return next;
        }

        return getNextRecurs(current, recurs);
    }
    
    
    /**
     * Get the next record reference, starting at the current record
     * @param 	current	the field object to start the search
     * @return the first recordref that has not been traversed yet or null if no recordref exists.
     */
    NSRecordRef getNextRecordRef(NSField current) {
        if (current instanceof NSRecord)
        {
            NSRecord currentRec = (NSRecord) current;
            NSField next = currentRec.getField(0);
            if (next == null)
                return getNextRecordRefRecurs(currentRec);
            if (next instanceof NSRecordRef)
                return (NSRecordRef) next;
            return getNextRecordRef(next);
        }
        else if (current == null)
        {
        	return null;
        }

    	return getNextRecordRefRecurs(current);
    }

  /**
   * Get the next record reference, starting at the parent of the given field.
   * @param 	current	the field object to start the search
   * @return the first recordref that has not been traversed yet or null if no recordref exists.
   */
    NSRecordRef getNextRecordRefRecurs(NSField current) {
        NSRecord parent = current.getParentRecord();
        if (parent == null)
        {
            return null;
        }
        else
        if (parent instanceof NSRecordRef)
        {
            return getNextRecordRefRecurs(parent);
        }
        else
        {
            NSField next;
            // Scanning starts just after current. This relies on indexOfField locating current by
            // equals in the parent's list.
            int count = parent.indexOfField(current) + 1;
             
            for ( next = parent.getField(count);
	          next != null;
            	  next = parent.getField(count))
            {
                if (next instanceof NSRecordRef)
                {
                    return (NSRecordRef) next;
                }
	        else
                if (next instanceof NSRecord)
                {
                    // A nested plain record is searched depth-first. If it holds no reference,
                    // getNextRecordRef climbs back out and continues after it.
                    return getNextRecordRef(next);
                }
	        else
                {
		  count++;
                }
             }
        }
        return getNextRecordRefRecurs(parent);
    }


  /**
    * Get the next field, starting at the parent of the given field.
    * If <code>recurs</code> is not null, then each time a recordref is found during
    * the walk from <code>current</code> up to the root, it is removed from <code>recurs</code>.
    * This allows repeated recordrefs to be traversed as long as they don't
    * represent a recursive path.  Note that <code>recurs</code> itself is passed
    * down to getNextField so repeats are detected.  Each time <code>getNextRecurs</code>
    * is called, the hash table acts as a "stack" of recordrefs visitied so that it
    * is always cleaned up as needed.
    */
    NSField getNextRecurs(NSField current, Hashtable recurs) {
        NSRecord parent = current.getParentRecord();
        if (parent == null)
            return null;
        else if (parent instanceof NSRecordRef) {
            // Leaving a reference takes its target off the stack, so a later sibling reference to
            // the same target is walked again rather than treated as recursion.
            if (recurs != null) {
        	String refName = ((NSRecordRef) parent).getTargetName().getFullName();
                recurs.remove(refName);
            }
            return getNextRecurs(parent, recurs);
        }

        int count = parent.indexOfField(current) + 1;
        NSField next = parent.getField(count);
        if (next != null)
            return next;
        else
            return getNextRecurs(parent, recurs);
    }


  /**
   * Parse slash-delimited path
   */
    String[] getTokens(String str) {
        // A bare "/" is kept as a single token, because StringTokenizer would return no tokens for
        // it.
        if (str.equals(SEARCH_DELIMITER)) {
            String[] tokens = { str };
            return tokens;
        } else {
            StringTokenizer tknzr = new StringTokenizer(str, SEARCH_DELIMITER);
            int i = 0;
            String[] tokens = new String[tknzr.countTokens()];
            while (tknzr.hasMoreTokens()) {
                tokens[i] = tknzr.nextToken();
                i++;
            }
            return tokens;
        }
    }

    /**
     * test whether string compare matches with test
     * as this is special to record ref when comparing in search and replace dialog
     * @param compare compare with
     */
    boolean test (String compare, String test, boolean isCase, boolean isWholeWord)
    {
	// Fields with no name never match any search.
	if (compare == null) {
	    return false;
	}
        
        if (isCase == false)
            compare = compare.toUpperCase();
        
        // A partial match is a substring test. Whole word means equality after case folding, so
        // "ID" matches "ORDERID" only with isWholeWord false.
        if (isWholeWord == false) {
	    if (compare.indexOf(test) >= 0) {
		return true;
	    }
        } else {
            if (test.equals(compare)) {
	        return true;
	    }
        }
        return false;
    }

    // OVERRIDE OBJECT =======================================================

    public Object clone() {
        NSRecord clone = (NSRecord)super.clone();
        // The list is copied but the field objects are shared with the original, and their parent
        // still points at the original record. Use deepClone for independent fields.
        if (this.fields!=null) clone.fields = (Vector)fields.clone();
        if (eventDescription != null)
        	clone.eventDescription = (EventDescription)eventDescription.clone();
        return clone;
    }
    
    public String toString() {
        return new StringBuffer("{").append(super.toString()).append("}").append(fields).toString();
    }

    
    public boolean unregister() {
        // Records without an event description are not unregistered. The result is true either
        // way.
        if (isPublishable()) {
            EventTypeRegistry etr = EventTypeRegistry.current();
            etr.unregister(this);
        }
        return true;
    }
}
