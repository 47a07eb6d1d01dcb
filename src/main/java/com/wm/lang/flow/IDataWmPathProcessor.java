package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.flow.resources.FlowExceptionBundle;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.WmPathInfo;
import com.wm.lang.ns.WmPathItem;
import com.wm.util.JournalLogger;
import com.wm.util.LocalizedException;
import com.wm.util.pluggable.WmIDataList;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Static helpers that read, write and delete values in IData documents addressed by WmPathItem
 * paths, including array and table indexes. An index of -1 means none, and -2 means the index
 * comes from a pipeline variable.
 */
public class IDataWmPathProcessor {
    private static final boolean debug = false;
    /**
     * Shared sentinel written in place of values that are to be deleted. It is created by
     * getMarker on first use.
     */
    private static DeleteMarker marker = null;

    /*
     * Creates a parent node for a new WmPathItem from indices within a WmPathItem.
     * @param parent The parent node that will get a new child.
     * @param pathItem The pathItem that needs a parent.
     * @param pipe The IData pipeline used for index substitution.
     * @return The parent node for a new child.
    */
    static Object createParent(Object parent, WmPathItem pathItem, IData pipe) {
        // Indexes are zero-based, but extendTable, extendArray and the create helpers take sizes,
        // hence the +1 below. Array index 2 with table index 3 needs at least a 3 x 4 table. -2
        // marks an index held in a pipeline variable.
        int arrayIndex = pathItem.getArrayIndex();
        int tableIndex = pathItem.getTableIndex();

        // If the array index is a variable, get the actual value from the pipeline.
        if (arrayIndex == -2)
            arrayIndex = getIndexFromPipe(pathItem.getVarArrayIndex(), pipe);

        // If the table index is a variable, get the actual value from the pipeline.
        if (tableIndex == -2)
            tableIndex = getIndexFromPipe(pathItem.getVarTableIndex(), pipe);

        // -1 means no index at that level. It is also what getIndexFromPipe returns when a
        // variable cannot be resolved, so an unresolved variable index leaves the parent unchanged
        // here.
        boolean reqTable = tableIndex != -1;
        boolean reqArray = arrayIndex != -1;
        // Test the table case first. An Object[][] is also an Object[], so isArray is true for
        // tables too. A table that only needs an array index is grown through extendArray as a
        // plain Object[] of its rows.
        boolean isTable = parent instanceof Object[][];
        boolean isArray = parent instanceof Object[];

        // The parent already exists as either a table or an array. It needs to be extended to the new indexes.
        if (reqTable && isTable)
            parent = extendTable((Object[][]) parent, arrayIndex + 1, tableIndex + 1);

        else if (reqArray && isArray)
            parent = extendArray((Object[]) parent, arrayIndex +1);

        // Create a new table.
        else if (reqTable)
            parent = MapWmPathUtil.createTable(pathItem.getType(), arrayIndex + 1, tableIndex + 1);

        // Create a new array.
        else if (reqArray)
            parent = MapWmPathUtil.createList(pathItem.getType(), pathItem.getJavaType(), arrayIndex +1);

        // This may be null when extendTable rejects its arguments. When no index is requested, the
        // parent is returned unchanged.
        return(parent);
    }

    /**
     * Checks that the data is consistent with the type and dimension of the
     * schema node. These two are checked to be consistent:
     * 1) node data is null
     * 2) type is ANY and dimension is TABLE and data is a Object[][]
     * 3) type is ANY and dimension is ARRAY and data is a Object[]
     * 4) type is ANY and dimension is SCALAR
     * 5) data is a String, type is STRING and dimension is SCALAR
     * 6) data is a String[], type is STRING and dimension is ARRAY
     * 7) data is a String[][], type is STRING and dimension is TABLE
     * 8) data is an IData, type is DOCUMENT or RECORD and dimension is SCALAR
     * 9) data is an IData[], type is DOCUMENT or RECORD and dimension is ARRAY
     * @param data is the object to check for type and array consistency
     * @param pathItem supplies the type and dimension to check against
     */
    public static boolean dataCheck(Object data, WmPathItem pathItem) {
        // look inside a DocumentListType
        if (data instanceof WmIDataList)
            data = ((WmIDataList)data).getItems();

        // 1) check for NULL data
        if (data == null)
            return true;

        // A WmIDataList was replaced by its items above, so a document list is checked as its raw
        // array, and a null item list passes. Type -1 is ANY, and dimensions 0, 1 and 2 are
        // scalar, array and table.
        int type = pathItem.getType();
        int dim = pathItem.getNodeDimension();

        // 2-4) check for ANY type
        if (type == WmPathItem.TYPE_ANY) {
            if (dim == NSField.DIM_TABLE)
                return data instanceof Object[][];
            else if (dim == NSField.DIM_ARRAY)
                return data instanceof Object[];
            // only check dimension if non-DIM_SCALAR
            else
                return true;
        } else if (dim == WmPathItem.DIMENSION_ANY) {
            // With dimension -1 only the kind is checked. Type 1 accepts a string at any depth,
            // record types accept a single IData (an IData[] fails here), and any other type
            // passes.
            if (type == NSField.FIELD_STRING)
                return data instanceof String || data instanceof String[] || data instanceof String[][];
            else if (NSField.isRecordType(type))
                return data instanceof IData;
            // only check dimension if non-DIM_SCALAR
            else
                return true;
        }

        else if (type == NSField.FIELD_OBJECT && dim == NSField.DIM_SCALAR) {
            // any other data can be a ANY scalar
            return true;
        }

        // 5-7) check for STRING type
        else if (data instanceof String && type == NSField.FIELD_STRING && dim == NSField.DIM_SCALAR)
            return true;
        else if (data instanceof String[] && type == NSField.FIELD_STRING && dim == NSField.DIM_ARRAY)
            return true;
        else if (data instanceof String[][] && type == NSField.FIELD_STRING && dim == NSField.DIM_TABLE)
            return true;

        // 8-9) check for DOCUMENT or RECORD type
        else if (data instanceof IData && NSField.isRecordType(type) && dim == NSField.DIM_SCALAR)
            return true;
        else if (data instanceof IData[] && NSField.isRecordType(type) && dim == NSField.DIM_ARRAY)
            return true;

        // if data is an Object[] and type is OBJECT and dim is ARRAY, then
        // return true. This is for when arrays of predefined objects are
        // stored in the pipeline.
        else if (data instanceof Object[] && type == NSField.FIELD_OBJECT && dim == NSField.DIM_ARRAY)
            return true;

        // This is reached only on a mismatch. The caller decides whether to drop the data or build
        // a fresh structure.
        JournalLogger.log(12, 50, 6);
        return false;
    }

    /**
     * Delete IData that has been marked for deletion using the markDelete function.
     * @param parent The IData to be checked for deletion marks.
     * @param pathItem The pathItem of the child that needs to be deleted.
     */
    public static void deleteMarker(IData parent, WmPathItem pathItem)  {
        if (parent == null || pathItem == null)
            return;

        // This removes every entry under the name that holds the marker, wherever it sits; other
        // entries with that name are kept. Matching is by identity, so only the shared marker
        // instance counts.
        IDataCursor cur = parent.getCursor();
        String name = pathItem.getName();

        // Delete all the of the marked values.
        while(cur.next(name)) {
            if (cur.getValue() == getMarker())
                cur.delete();
        }

        cur.destroy();
    }

    /**
     * Deletes any node in an IData object. This method will match on any level of node.
     * Any parent nodes of the target node will not be deleted.
     * The target node is first marked for deletion and the marked entries are then removed from their parent.
     * @param pipeline -
     * @param path - path to be deleted.
     */
    public static void deleteNode(IData pipeline, String path) {
        WmPathItem[] pathItems = WmPathInfo.parsePath(path);

        if (pathItems == null)
            return;

        deleteNode(pipeline,pathItems);
        return;
    }
    /**
     * Deletes any node in an IData object. This method will match on any level of node.
     * Any parent nodes of the target node will not be deleted.
     * The target node is first marked for deletion and the marked entries are then removed from their parent.
     * @param pipeline -
     * @param path - path to be deleted.
     */
    public static void deleteNode(IData pipeline, WmPathItem[] path) {
        IData parent;
        int i;
        if (pipeline == null || path == null || path.length == 0)
            return;
        // Do a one level deep deletion.
        else if (path.length == 1) {
            // The mark then sweep removes the matched entry, plus any other same-named entry that
            // already holds the marker.
            markDelete(pipeline, path[0]);
            deleteMarker(pipeline, path[0]);
            return;
        }

        parent = pipeline;
        // Every step except the last must resolve to an IData; for an indexed step, that is the
        // IData at that index. Anything else ends the call without deleting.
        for(i = 0; i < path.length-1; i++) {
            Object o = get(parent, path[i]);
            if (o instanceof IData) {
                parent = (IData)o;
            }
            else
                return;//nothing more to do...
        }

        // Remove the leaf of the path.
        markDelete(parent, path[path.length - 1]);
        deleteMarker(parent, path[path.length - 1]);
        return;
    }

    /*
     * Extends an existing array to a new size. Any values in the current array will be copied into the extended array.
     * @param exist The array to be extended.
     * @param newSize The new size of the array.
     * @return The extended array. This will be a new array object. If the array is already sized to the extended size
     * or the array is bad the value of exist will be returned.
     */
    static Object[] extendArray(Object[] exist, int newSize) {
        // The same instance is returned when no growth is needed, so callers must use the result.
        // Only String[] and IData[] keep their element type; other typed arrays come back as
        // Object[]. Example: growing a length-2 array to size 5 copies two values and leaves three
        // nulls.
        if (exist == null || newSize <= 0)
            return(exist);

        // The exist array does not need to be extended.
        if (newSize <= exist.length)
            return(exist);

        Object[] extended = null;

        // Create a new array of the exist array's type.
        if (exist instanceof java.lang.String[])
            extended = new String[newSize];

        else if (exist instanceof IData[])
            extended = new IData[newSize];

        else
            extended = new Object[newSize];

        // Do the copy.
        for (int i=0; i < exist.length; i++)
            extended[i] = exist[i];

        return(extended);
    }

    /*
     * Extends an existing table to a particular position. Any values in the current table will be copied into the
     * extended table. The extended table will not be smaller that the current table.
     * @param exist The table to be extended.
     * @param arrayIndex The array index for extension.
     * @param tableIndex The table index for extension.
     * @return The extended table. This will be a new table object. If the table is already sized to the extended size
     * the value of exist will be returned; if the table or the indexes are bad null is returned.
     */
    static Object[][] extendTable(Object[][] exist, int arrayIndex, int tableIndex) {
        // arrayIndex and tableIndex are one-based sizes, not positions. Bad input gives null,
        // unlike extendArray, which returns its input.
        if (exist == null || arrayIndex <= 0 || tableIndex <= 0)
            return(null);

        // The exist array does not need to be extended.
        if (arrayIndex <= exist.length && tableIndex <= exist[arrayIndex - 1].length)
            return(exist);

        // The early return above only looks at the requested row, so a ragged table is kept as is
        // when that row is already wide enough. Otherwise the result is rectangular: every row
        // gets the larger of the widest existing row and the requested width. Example: rows of 2
        // and 4 cells with a request of (3, 3) give a 3 x 4 table, and the new cells are null.
        int arrayLen = exist.length;
        int tableLen = arrayLen > 0 ? exist[0].length : 0;

        // Find the largest size of the columns in the table. The columns may be different sizes.
        for (int i=1; i < exist.length; i++)
            if (exist[i].length > tableLen)
                tableLen = exist[i].length;

        // A String[][] keeps its type; any other table becomes an Object[][].
        Object[][] extended = null;
        arrayLen = Math.max(arrayLen, arrayIndex);
        tableLen = Math.max(tableLen, tableIndex);

        // Create a new table of the same type as exist.
        if (exist instanceof String[][])
            extended = new String[arrayLen][tableLen];

        else
            extended = new Object[arrayLen][tableLen];

        // Do the copy.
        for (int i=0; i < exist.length; i++)
            for (int j=0; j < exist[i].length; j++)
                extended[i][j] = exist[i][j];

        return(extended);
    }

    /**
     * Returns true if the given WmPathItem is found in the IData, false otherwise.
     * The given IData and WmPathItem must not modified.
     *
     * @param parent The IData object being queried.
     * @param pathItem The WmPathItem object being queried for.
     * @return True iff the WmPathItem could be found in the IData.
     */
    public static boolean find(IData parent, WmPathItem pathItem) {
        if (parent == null || pathItem == null)
            return false;

        boolean find = false;

        // The lookup rules are the same as in get.
        if (pathItem.getPathType() == WmPathItem.PATH_NAME) {
            IDataCursor ic;
            ic = parent.getCursor();
            String name = pathItem.getName();
            find = ic.first(name);
            ic.destroy();
        } else if (pathItem.getPathType() == WmPathItem.PATH_POSITION) {
            if (pathItem.getPosition() < 0) {
                return false;
            }
            IDataCursor ic;
            ic = parent.getCursor();

            find = seek(ic, pathItem.getPosition());
            ic.destroy();

        }  else if (pathItem.getPathType() == WmPathItem.PATH_COMBO) {
            if (pathItem.getPosition() < 0) {
                return false;
            }
            IDataCursor ic = parent.getCursor();
            String name = pathItem.getName();
            int position = pathItem.getPosition();

            find = true;
            // The loop runs position+1 times, so position 0 stops on the first match.
            for(int i = 0; i <= position; i++) {
                if (!ic.next(name)) {
                    find = false;
                    break;
                }
            }
            ic.destroy();
        }  else if (pathItem.getPathType() == WmPathItem.PATH_COMPLEX) {
            // Complex path items are not supported. The localized exception is only printed, never
            // thrown, and the call reports not found.
            new LocalizedException (FlowExceptionBundle.class, FlowExceptionBundle.NO_COMPLEX_GET, "").printStackTrace();
        }
        return find;
    }

    /**
     * Will perform a lookup of an array of indexes that map to a particular key.
     * @param parent The IData object being queried.
     * @param key The key being queried for.
     * @return All matching positions for the key, or null if there are none.
     */
    public static int[] findByName(IData parent, String key) {
        if (parent == null || key == null)
            return null;
        // Positions are zero-based over all entries, counting keys of every name. Null is returned
        // instead of an empty array when nothing matches.
        int i = 0;
        Vector found = new Vector();
        IDataCursor cur;

        cur = parent.getCursor();
        while(cur.next()) {
           if (key.equals(cur.getKey()))
                found.addElement(new Integer(i));
           i++;
        }
        cur.destroy();
        if (found.size() == 0)
            return null;
        int[] f = new int[found.size()];
        for (i = 0; i < f.length; i++)
            f[i] = ((Integer)found.elementAt(i)).intValue();

        return f;
    }

    /**
     *
     * @param parent
     * @param pathItem
     * @return The position of the pathItem in parent or -1 if not found.
     */
    public static int findByType(IData parent, WmPathItem pathItem) {
        if (parent == null || pathItem == null)
            return -1;

        IDataCursor ic = parent.getCursor();
        int pos = -1;
        boolean find = false;

        // Loop throug the IData nodes trying to match the name and type.
        while(ic.next()) {
            // pos counts every entry visited, so the result is an absolute position. The first
            // entry whose key and value both fit wins.
            pos++;
            if (nameCheck(ic.getKey(), pathItem) && typeCheck(ic.getValue(), pathItem)) {
                find = true;
                break;
            }
        }

        ic.destroy();

        if (find)
            return pos;

        // The value was not found.
        return(-1);

    }

    /**
     * Will perform a lookup and return the cursor to the located value.
     * @param parent The IData object being queried.
     * @param pathItem The WmPathItem object being queried for.
     * @return The cursor pointing at the valued in the pipeline.
     */
    public static IDataCursor findCursor(IData parent, WmPathItem pathItem) {
        // The returned cursor is left open on the match. The caller owns it and must destroy it.
        // Null is returned when nothing is found, on null input, and for type 3.
        if (parent == null || pathItem == null)
            return null;

        IDataCursor ic = null;

        if (pathItem.getPathType() == WmPathItem.PATH_NAME) {
            ic = parent.getCursor();
            String name = pathItem.getName();
            if (!ic.first(name)) {
                ic.destroy();
                ic = null;
            }

        } else if (pathItem.getPathType() == WmPathItem.PATH_POSITION) {
            if (pathItem.getPosition() < 0)
                return null;

            ic = parent.getCursor();
            if (!seek(ic, pathItem.getPosition())) {
                ic.destroy();
                ic = null;
            }

        }  else if (pathItem.getPathType() == WmPathItem.PATH_COMBO) {
            if (pathItem.getPosition() < 0) {
                return null;
            }
            ic = parent.getCursor();
            String name = pathItem.getName();
            int position = pathItem.getPosition();

            for(int i = 0; i <= position; i++) {
                if (!ic.next(name)) {
                    ic.destroy();
                    ic = null;
                    break;
                }
            }
        }  else if (pathItem.getPathType() == WmPathItem.PATH_COMPLEX) {
            new LocalizedException (FlowExceptionBundle.class, FlowExceptionBundle.NO_COMPLEX_GET, "").printStackTrace();
        }
        return(ic);
    }

    /**
     *
     * @param parent
     * @param pathItem
     * @return The value at the pathItem in parent or null if nothing is found.
     */
    public static Object get(IData parent, WmPathItem pathItem) {
        return get(parent, pathItem, true);
    }

    /**
     *
     * @param parent
     * @param pathItem
     * @return The value at the pathItem in parent or null if nothing is found.
     */
    public static Object get(IData parent, WmPathItem pathItem, boolean bestEffort) {
        if (parent == null || pathItem == null)
            return null;

        Object value = null;

        // Path type 0 finds the first entry with the name. Type 1 finds the entry at an absolute
        // zero-based position, whatever its key. Type 2 finds the nth entry with the name, where
        // position 0 is the first. Type 3 is not supported here.
        if (pathItem.getPathType() == WmPathItem.PATH_NAME) {
            IDataCursor ic = parent.getCursor();
            String name = pathItem.getName();

            if (ic.first(name))
                value = ic.getValue();
            ic.destroy();

        } else if (pathItem.getPathType() == WmPathItem.PATH_POSITION) {
            if (pathItem.getPosition() < 0)
                return null;

            IDataCursor ic = parent.getCursor();
            if (seek(ic, pathItem.getPosition())){
                value = ic.getValue();
            }
            ic.destroy();

        }  else if (pathItem.getPathType() == WmPathItem.PATH_COMBO) {
            if (pathItem.getPosition() < 0)
                return null;

            IDataCursor ic = parent.getCursor();
            String name = pathItem.getName();
            int position = pathItem.getPosition();

            boolean find = true;
            for(int i = 0; i <= position; i++) {
                if (!ic.next(name)) {
                    find = false;
                    break;
                }
            }
            if (find)
                value = ic.getValue();

            ic.destroy();

        }  else if (pathItem.getPathType() == WmPathItem.PATH_COMPLEX) {
            new LocalizedException (FlowExceptionBundle.class, FlowExceptionBundle.NO_COMPLEX_GET, "").printStackTrace();
            return null;
        }

        // With bestEffort false, data that does not match the schema node is dropped. The
        // two-argument overload passes true, so no check is made there.
        if (!bestEffort && !dataCheck(value, pathItem))
            value = null;

        // Unwrap after the check so the indexing below works on the raw item array.
        if (value instanceof WmIDataList)
            value = ((WmIDataList)value).getItems();

        // Variable indexes are resolved against this parent, not the root pipeline.
        if (pathItem.getArrayIndex() == -1)
            return(value);

        // The pathItem has an index associated with it. There is some more
        // processing to locate the actual value referenced here.
        return(getByArrayIndex(value, pathItem, parent));
    }

    /*
     * Given a pathItem and a value, find a value within that value at a specified index. The value parameter can be a
     * table or an array.
     * @param value A table or array to find a value in.
     * @param pathItem The pathItem representing the table or array. This will have index information needed.
     * @param pipe The pipe needed for variable indexes.
     * @return The value at the index or null if not found.
     */
    static Object getByArrayIndex(Object value, WmPathItem pathItem, IData pipe) {
        // This is a simple case. If the pathItem refers to a document with no indexing just return the value of the document.
        if (pathItem.getArrayIndex() == -1)
            return(value);

        // The pathItem refers to a table and the value is a table.
        else if (pathItem.getTableIndex() != -1 && value instanceof Object[][]) {
            // Table path: both indexes are applied. Example: indexes 1 and 2 return obj[1][2], or
            // null if row 1 has fewer than 3 cells.
            Object[][] obj = (Object[][]) value;
            int arrayIndex = pathItem.getArrayIndex();

            // If the array index is a variable get the value from the pipe.
            if (arrayIndex == -2)
                arrayIndex = getIndexFromPipe(pathItem.getVarArrayIndex(), pipe);

            // Fail if the array index is too large.
            if (arrayIndex < 0 || arrayIndex >= obj.length)
                return(null);

            int tableIndex = pathItem.getTableIndex();

            // If the table index is a variable get the value from the pipe.
            if (tableIndex == -2)
                tableIndex = getIndexFromPipe(pathItem.getVarTableIndex(), pipe);

            // Fail if the table index is too large.
            if (tableIndex < 0 || tableIndex >= obj[arrayIndex].length)
                return(null);

            // Return the proper value from the table.
            return(obj[arrayIndex][tableIndex]);
        }

        // The pathItem contains array indexing and the value is an object. The
        // only way an object can be indexed is if it is an array.
        else if (value instanceof Object[]) {
            // An Object[][] reaching this branch with only an array index returns a whole row.
            Object[] obj = (Object[]) value;
            int index = pathItem.getArrayIndex();

            // If the array index is a variable get the value from the pipe.
            if (index == -2)
                index = getIndexFromPipe(pathItem.getVarArrayIndex(), pipe);

            // Fail if the array index is too large.
            if (index < 0 || index >= obj.length)
                return(null);

            // Return the proper value from the array.
            return(obj[index]);
        }

        return(null);
    }

    /*
     * Given an expression representing a index from the pipeline try and get an integer value to use as an index.
     * @param expr A String representing an array index.
     * @param pipe The pipeline to get the value from if the expression is not a direct integer.
     * @return An integer to be used for array indexing. This method may fail and return a -1 value if the processing of
     * the expression does not work.
     */
    public static int getIndexFromPipe(String expr, IData pipe) {
        // The expression goes through MapSet variable substitution and the result is parsed as a
        // base-10 int. Any failure, including an unresolved path, gives -1, the same value used
        // for "no index".
        String[] vars = MapSet.parseVars(expr);
        Object[] paths = MapSet.processPath(vars);
        if (paths == null)
            return(-1);
        String val = MapSet.substituteVars(paths, pipe);
        try {
            return(Integer.parseInt(val));
        }
        catch(Exception x) {
            return(-1);
        }
    }

    /**
     *
     * @param parent The IData to get the keys from.
     * @return A List with the keys of 'parent', or null if it has none.
     */
    public static List getKeyList(IData parent) {
        if (parent == null)
            return null;

        IDataCursor ic = parent.getCursor();
        ArrayList keys = new ArrayList();

        while(ic.next())
            keys.add(ic.getKey());

        ic.destroy();

        // An empty IData gives null, not an empty list.
        if (keys.size() == 0)
            return null;

        return keys;

    }

    /**
     *
     * @param parent The IData to get the keys from.
     * @return A String[] with the keys of 'parent', or null if it has none.
     */
    public static String[] getKeys(IData parent) {
        if (parent == null)
            return null;

        IDataCursor ic = parent.getCursor();
        Vector v = new Vector();

        while(ic.next())
            v.addElement(ic.getKey());

        ic.destroy();

        // An empty IData gives null, not an empty array.
        if (v.size() == 0)
            return null;

        String[] keys = new String[v.size()];
        v.copyInto(keys);
        return keys;
    }

    /**
     * Created on first use, then reused by every mark and sweep.
     */
    static synchronized DeleteMarker getMarker() {
        if (marker == null)
            marker = new DeleteMarker();
        return(marker);
    }

    /**
     * Gets any node in an IData object. This method will match on any level of node.
     * @param pipeline -
     * @param path -
     * @return the value at the location specified by 'path'
     */
    public static Object getNode(IData pipeline, String path) {
        WmPathItem[] pathItems = WmPathInfo.parsePath(path);
        if (pathItems == null) {
            return null;
        }

        return getNode( pipeline,  pathItems);
    }

    /**
     * Gets any node in an IData object. This method will match on any level of node.
     * @param pipeline -
     * @param path -
     * @return the value at the location specified by 'path'
     */
    public static Object getNode(IData pipeline, WmPathItem[] path) {
        IData parent;
        if (pipeline == null|| path == null || path.length == 0)
            return null;
        else {
            Object o;
            // A single item is read straight from the pipeline. Longer paths need an IData at
            // every step except the last, or null is returned.
            if (path.length == 1)
                return get(pipeline,path[0]);
            parent = pipeline;
            for(int i = 0; i < path.length-1; i++) {
                o = get(parent, path[i]);
                if (o instanceof IData)
                    parent = (IData)o;
                else
                    return null; // no where to go
            }
            return get(parent, path[path.length -1]);
        }
    }

    /**
     * This method marks a node for deletion.
     * The 'deletion' of a node will actually mark that location for deletion.  This prevent any parent paths from being
     * modified.  After all the deletions are done, the markers can be removed from the parent by calling
     * deleteMarker().
     * @param parent -
     * @param pathItem -
     */
    public static void markDelete(IData parent, WmPathItem pathItem) {
        if (parent == null || pathItem == null)
            return;

        // Only the first entry with the name is marked.
        if (pathItem.getPathType() == WmPathItem.PATH_NAME) {
            IDataCursor ic = parent.getCursor();
            String name = pathItem.getName();

            // Mark the value for deletion.
            if (ic.first(name))
                ic.setValue(getMarker());
            ic.destroy();

        } else if (pathItem.getPathType() == WmPathItem.PATH_POSITION) {
            if (pathItem.getPosition() < 0)
                return;

            IDataCursor ic = parent.getCursor();
            // A positional delete marks the entry only if its key matches the name, so a position
            // that points at another key deletes nothing.
            if (seek(ic, pathItem.getPosition()))
                if (nameCheck(ic.getKey(), pathItem))
                    ic.setValue(getMarker());
            ic.destroy();

        }  else if (pathItem.getPathType() == WmPathItem.PATH_COMBO) {
            if (pathItem.getPosition() < 0)
                return;

            IDataCursor ic = parent.getCursor();
            String name = pathItem.getName();
            int position = pathItem.getPosition();

            int i;
            for(i = 0; i <= position; i++) {
                if (!ic.next(name)) {
                    ic.destroy();
                    return;
                }
            }

            // Mark the value for deletion.
            ic.setValue(getMarker());
            ic.destroy();
        }  else if (pathItem.getPathType() == WmPathItem.PATH_COMPLEX) {
            new LocalizedException (FlowExceptionBundle.class, FlowExceptionBundle.NO_COMPLEX_DELETE, "").printStackTrace();
        }
    }

    /**
     * Tests a string and the name of a pathItem for equality.
     * @param name The String to compare.
     * @param pathItem The WmPathItem containing the other name.
     * @return True if name and pathItem.getName() are exactly the same. False if
     * name or pathItem.getName() are null or name is not equal to pathItem.getName().
     */
    public static boolean nameCheck(String name, WmPathItem pathItem) {
        // Null names never match, not even each other. pathItem itself must not be null.
        if ( name == null || pathItem.getName() == null)
            return false;
        return name.equals(pathItem.getName());
    }

    /**
     * This method inserts an Object into an IData object
     * @param parent The IData to put the value into.
     * @param value The value to be put in parent.
     * @param pathItem The pathItem describing the value to put in the node.
     */
    public static Object put(IData parent, Object value, WmPathItem pathItem) {
        if (parent == null || pathItem == null)
            return null;

        // Name put: only the first entry with this name is touched. A missing name is appended at
        // the end.
        if (pathItem.getPathType() == WmPathItem.PATH_NAME) {
            IDataCursor ic = parent.getCursor();
            String name = pathItem.getName();

            if (ic.first(name)) {
                // Existing data is extended only when it matches the schema node. Otherwise a
                // fresh structure is built from null and replaces the old value.
                if (dataCheck(ic.getValue(), pathItem)) {
                    value = putByArrayIndex(value,ic.getValue(), pathItem, parent);
                    ic.setValue(value);
                }
                else {
                    value = putByArrayIndex(value, null, pathItem, parent);
                    ic.setValue(value);
                }
            } else {
                // This key is not in the root node so add it to the correct IData's end.
                ic.last();
                value = putByArrayIndex(value, null, pathItem, parent);
                ic.insertAfter(name, value);
            }
            ic.destroy();
        } else if (pathItem.getPathType() == WmPathItem.PATH_POSITION) {
            if (pathItem.getPosition() < 0)
                return null;

            // Positional put: the entry at the position is replaced only when its key matches and
            // its data fits. Otherwise a new entry is inserted before it and the old entry moves
            // down one place. A position past the end appends.
            IDataCursor ic = parent.getCursor();
            if (seek(ic, pathItem.getPosition())) {
                if (nameCheck(ic.getKey(), pathItem)) {
                    if (dataCheck(ic.getValue(), pathItem)) {
                        value = putByArrayIndex(value, ic.getValue(), pathItem, parent);
                        ic.setValue(value);
                    }
                    else {
                        value = putByArrayIndex(value, null, pathItem, parent);
                        ic.insertBefore(pathItem.getName(),value);
                    }
                } else {
                    value = putByArrayIndex(value, null, pathItem, parent);
                    ic.insertBefore(pathItem.getName(),value);
                }
            } else {
                ic.last();
                value = putByArrayIndex(value, null, pathItem, parent);
                ic.insertAfter(pathItem.getName(),value);
            }
            ic.destroy();
        }  else if (pathItem.getPathType() == WmPathItem.PATH_COMBO) {
            // Occurrence put: position 0 is the first entry with this name. If fewer than
            // position+1 exist, a single new entry is appended; the missing earlier occurrences
            // are not created.
            int position = pathItem.getPosition();
            if (position < 0)
                return null;

            IDataCursor ic = parent.getCursor();
            String name = pathItem.getName();

            int i;
            for(i = 0; i <= position; i++) {
                if (!ic.next(name)) {
                    ic.last();
                    value = putByArrayIndex(value, null, pathItem, parent);
                    ic.insertAfter(pathItem.getName(),value);
                    ic.destroy();
                    return(value);
                }
            }

            if (dataCheck(ic.getValue(), pathItem)) {
                value = putByArrayIndex(value, ic.getValue(), pathItem, parent);
                ic.setValue(value);
            }
            else {
                value = putByArrayIndex(value, null, pathItem, parent);
                ic.setValue(value);
            }
            ic.destroy();

        }  else if (pathItem.getPathType() == WmPathItem.PATH_COMPLEX) {
            new LocalizedException (FlowExceptionBundle.class, FlowExceptionBundle.NO_COMPLEX_PUT, "").printStackTrace();
            return null;
        }
        // This is the stored object, which for an indexed item is the container rather than the
        // value argument.
        return(value);
    }

    /**
     * This method uses the cursor to simply replace the already found information rather than manufacture it.
     * @param parent The IData to put the value into.
     * @param ic The cursor known to point to the node described by pathItem, or null
     * @param value The value to be put in parent.
     * @param pathItem The pathItem describing the value to put in the node.
     */
    public static Object putAtCursor(IData parent, IDataCursor ic, Object value, WmPathItem pathItem) {
        // This is set only when the method creates the cursor itself. It destroys its own cursor
        // and never one passed in by the caller, which stays open where it was.
        boolean cursorOwner = false;

        if (parent == null || pathItem == null)
            return null;

        // With a caller cursor, the value replaces the entry under it without checking the key.
        // With no cursor, the value is appended at the end.
        if (pathItem.getPathType() == WmPathItem.PATH_NAME) {
            if (ic != null) {
                if (dataCheck(ic.getValue(), pathItem)) {
                    value = putByArrayIndex(value,ic.getValue(), pathItem, parent);
                    ic.setValue(value);
                }
                else {
                    value = putByArrayIndex(value, null, pathItem, parent);
                    ic.setValue(value);
                }
            }else {
                ic = parent.getCursor();
                ic.last();
                value = putByArrayIndex(value, null, pathItem, parent);
                ic.insertAfter(pathItem.getName(), value);
                ic.destroy();
                ic = null;
            }
        } else if (pathItem.getPathType() == WmPathItem.PATH_POSITION) {
            if (pathItem.getPosition() < 0)
                return null;

            // Without a cursor, seek as put does. A position past the end appends and skips the
            // rest of this branch.
            if (ic == null) {
                ic = parent.getCursor();
                cursorOwner = true;
                if (!seek(ic, pathItem.getPosition())) {
                    ic.last();
                    value = putByArrayIndex(value, null, pathItem, parent);
                    ic.insertAfter(pathItem.getName(),value);
                    ic.destroy();
                    ic = null;
                    cursorOwner = false;
                }
            }

            if (ic != null) {
                if (nameCheck(ic.getKey(), pathItem)) {
                    if (dataCheck(ic.getValue(), pathItem)) {
                        value = putByArrayIndex(value, ic.getValue(), pathItem, parent);
                        ic.setValue(value);
                    }
                    else {
                        value = putByArrayIndex(value, null, pathItem, parent);
                        ic.insertBefore(pathItem.getName(),value);
                    }
                } else {
                    value = putByArrayIndex(value, null, pathItem, parent);
                    ic.insertBefore(pathItem.getName(),value);
                }
                if (cursorOwner){
                    ic.destroy();
                    ic = null;
                }
            }
        }  else if (pathItem.getPathType() == WmPathItem.PATH_COMBO) {
            int position = pathItem.getPosition();
            if (position < 0)
                return null;

            // For occurrence paths, the caller's cursor is trusted to sit on the right occurrence
            // already. No cursor means the occurrence was not found, so the value is appended.
            if (ic == null) {
                ic = parent.getCursor();
                ic.last();
                value = putByArrayIndex(value, null, pathItem, parent);
                ic.insertAfter(pathItem.getName(),value);
                ic.destroy();
                ic = null;
                return(value);
            }

            if (dataCheck(ic.getValue(), pathItem)) {
                value = putByArrayIndex(value, ic.getValue(), pathItem, parent);
                ic.setValue(value);
            }
            else {
                value = putByArrayIndex(value, null, pathItem, parent);
                ic.setValue(value);
            }
        }  else if (pathItem.getPathType() == WmPathItem.PATH_COMPLEX) {
            new LocalizedException (FlowExceptionBundle.class, FlowExceptionBundle.NO_COMPLEX_PUT, "").printStackTrace();
            return null;
        }
        return(value);
    }

    /*
     * Given a pathItem and a value, find a value within that value at a specified index. The value parameter can be a
     * table or an array.
     * @param value The value to be set at the index in parent or value needs to be set in parent if the appropriate indexes are not in place.
     * @param parent A table or array to find a value in.
     * @param pathItem The pathItem representing the table or array. This will have index information needed.
     * @param pipe The pipe needed for variable indexes.
     * @return The parent, with value added where the index fits, or value itself if the pathItem has no index.
     */
    static Object putByArrayIndex(Object value, Object parent, WmPathItem pathItem, IData pipe) {
        // This is a simple case. If the pathItem refers to a document with no indexing just return the value of the document.
        if (pathItem.getArrayIndex() == -1)
            return(value);

        // A WmIDataList is replaced by its raw items, so the object written back is the plain
        // array, not the list wrapper.
        if(parent instanceof WmIDataList) {
            parent = ((WmIDataList)parent).getItems();
        }
        // Grow or create the container before indexing so the bounds checks below normally pass.
        // The result may be a new array, which is why callers store the returned object rather
        // than relying on an in-place change.
        parent = createParent(parent, pathItem, pipe); // build up structure if necessary

        // The pathItem refers to a table and the value is a table.
        if (pathItem.getTableIndex() != -1 && parent instanceof Object[][]) {
            Object[][] obj = (Object[][]) parent;
            int arrayIndex = pathItem.getArrayIndex();

            // If the array index is a variable get the value from the pipe.
            if (arrayIndex == -2)
                arrayIndex = getIndexFromPipe(pathItem.getVarArrayIndex(), pipe);

            // Fail if the array index is too large.
            if (arrayIndex < 0 || arrayIndex >= obj.length)
                return(parent);

            int tableIndex = pathItem.getTableIndex();

            // If the table index is a variable get the value from the pipe.
            if (tableIndex == -2)
                tableIndex = getIndexFromPipe(pathItem.getVarTableIndex(), pipe);

            // Fail if the table index is too large.
            if (tableIndex < 0 || tableIndex >= obj[arrayIndex].length)
                return(parent);

            // Keep the old value in case the new value can't be placed at that index.
            Object old = obj[arrayIndex][tableIndex];
            // Storing a value whose runtime type does not fit the array (for example a non-String
            // into a row of a String[][]) raises ArrayStoreException. It is swallowed and the cell
            // keeps its old value, so the put leaves that cell as it was and reports no error.
            try {
                obj[arrayIndex][tableIndex] = value;
            }
            catch(Exception x) {
                obj[arrayIndex][tableIndex] = old;
            }

            // The container is returned, not the value. This is what lets put store the whole
            // array back under the key.
            return(parent);
        }

        // The pathItem contains array indexing and the value is an object. The
        // only way an object can be indexed is if it is an array.
        else if (parent instanceof Object[]) {
            Object[] obj = (Object[]) parent;
            int index = pathItem.getArrayIndex();

            // If the array index is a variable get the value from the pipe.
            if (index == -2)
                index = getIndexFromPipe(pathItem.getVarArrayIndex(), pipe);

            // Fail if the array index is too large.
            if (index < 0 || index >= obj.length)
                return(parent);

            // Keep the old value in case the new value can't be placed at that index.
            Object old = obj[index];

            // Same rule as for tables: a value that does not fit the array's element type raises
            // ArrayStoreException, which is swallowed, and the slot keeps its old value.
            try {
                obj[index] = value;
            }
            catch(Exception x) {
                obj[index] = old;
            }

            return(parent);
        }

        return(parent);
    }

    /**
     * This method puts any node into an IData object. This method will match on any level of node.
     * @param pipeline -
     * @param value -
     * @param path -
     * @return the result of the put, or a non-IData node found on the path
     */
    public static Object putNode(IData pipeline, Object value, String path) {
        WmPathItem[] pathItems = WmPathInfo.parsePath(path);
        if (pathItems == null) {
            return null;
        }

        return putNode( pipeline, value, pathItems);
    }

    /**
     * This method puts any node into an IData object. This method will match on any level of node.
     * @param pipeline -
     * @param value -
     * @param path -
     * @return the result of the put, or a non-IData node found on the path
     */
    public static Object putNode(IData pipeline, Object value, WmPathItem[] path) {
        IData parent;

        // Bail if the path is bad.
        if (pipeline == null || path == null || path.length == 0)
            return(null);

        // Do a simple root level insert. This is to handle array indexing at the root level.
        else if (path.length == 1) {
            // Here the pipeline itself is returned, while deeper paths return the result of put.
            put(pipeline, value, path[0]);
            return(pipeline);
        }

        // Find the node that will have the value inserted into it.
        parent = pipeline;
        // A step holding a non-IData value stops the walk and that value is returned; nothing is
        // stored.
        for(int i = 0; i < path.length-1; i++) {
            Object o = get(parent, path[i]);

            // No node was found to use as a parent new child. A new node needs to be added into the IData object.
            if (o == null) {
                // Don't need to worry about array indexes.
                if (path[i].getArrayIndex() == -1) {
                    // For a missing step without an index, an empty document is added and becomes
                    // the next parent.
                    IData child = IDataFactory.create(0);
                    put(parent, child, path[i]);
                    parent = child;
                }

                // Deal with arrays and indexes.
                else {
                    // An index of -2 is read from the current parent, not from the root pipeline.
                    int idx = -1;

                    // The index for the array could be in a variable. If this is
                    // the case get the selected value for the variable from the pipeline.
                    if (path[i].getArrayIndex() == -2)
                        idx = getIndexFromPipe(path[i].getVarArrayIndex(), parent);

                    else
                        idx = path[i].getArrayIndex();

                    if (idx < 0)
                        return(null);

                    // Create a new empty list upto the selected index.
                    IData[] child = new IData[idx+1];
                    // Every slot gets an empty document so the walk can descend into child[idx].
                    // Example: index 2 gives three documents.
                    for(int j = 0; j < child.length; j++) {
                        child[j] = IDataFactory.create(0);
                    }
                    // An indexed put stores one element, so the document at idx is put; the list
                    // is created up to idx around it.
                    put(parent, child[idx], path[i]);
                    parent = child[idx];
                }
            }

            // The node is an IData.
            else if (o instanceof IData)
                parent = (IData)o;

            // A non-empty node was found in the path so bail.
            else
                return o;
        }

        // Put the value into the last node of the path.
        return put(parent, value, path[path.length -1]);
    }

    /*
     * Seeks a particular position within an IDataCursor.
     * @param ic The cursor to move.
     * @param position The position to move the cursor to.
     * @return True if the seek was successful. False if the cursor could not be moved to the desired position.
     */
    private static boolean seek(IDataCursor ic, int position) {
        // Position 0 is the first entry. The result is false for an empty IData or a position past
        // the last entry.
        int curPos = 0;

        // Move the cursor to the start of the cursor.
        if (ic.first())
            // Move the cursor across the IData until the desired position is reached.
            while (curPos < position) {
                if (!ic.next())
                    return false;
                curPos++;
            }
        else
            return false;

        // The cursor was successfully moved to the position.
        return(true);
    }

    /**
     * Tests a value and a pathItem to determine if the value could go in that pathItem.
     * @param value  The value to be tested.
     * @param pathItem The WmPathItem describing where the value will go in a document.
     * @return True if value could be in pathItem. Always true for the object type.
     */
    public static boolean typeCheck(Object value, WmPathItem pathItem) {
        // Type 3 accepts anything, including null; the other types reject null. Record types
        // accept a single document, an IData[] or a WmIDataList.
        if (pathItem.getType() == NSField.FIELD_OBJECT)
            return true;
        if (pathItem.getType() == NSField.FIELD_STRING && (value instanceof String || value instanceof String[] || value instanceof String[][]))
            return true;
        if (NSField.isRecordType(pathItem.getType()) && (value instanceof IData || value instanceof IData[] || value instanceof WmIDataList))
            return true;
        return false;
   }
}
