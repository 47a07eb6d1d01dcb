package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordWmPathProcessor;
import com.wm.lang.ns.WmPathInfo;
import com.wm.lang.ns.WmPathItem;
import com.wm.util.JournalLogger;
import com.wm.util.coder.IDataCodable;

import java.lang.reflect.Method;

/**
 * Parsed form of one path string. The parallel arrays names, dims and types hold one entry per
 * path item. itemProcs stays null until compile or getItemProcessors runs.
 */
public class MapWmPathInfo {
	
    /* names of WmPathItem elements of the path */
    String names[];
    
    /* dimensions of WmPathItem elements of the path */
    int dims[];
    
    /* types of WmPathItem elements of the path */
    int types[];
    
    /* path string */
    String path;

    /* dimension of the path */
    int pathDim;
    
    /* dimension up to the node */
    int nodePathDim;
    
    /* path classification */
    int pathChar;

    /* white box of path items block */
    WmPathItem pathInfo[];
    
    /* black boxes of path items block */
    WmPathItemProcessor itemProcs[];
    
    /* class name that data values are converted to */
    String className;
    
    /* best effort flag */
    boolean bestEffort = true;
    
    public static final int PATH_GENERAL = 0;
    public static final int PATH_SINGLE = 1;
    public static final int PATH_SIMPLE = 2;

    /**
     * private constructor; users should call the factory methods to
     * construct this object.
     */
    private MapWmPathInfo(String path) {
        this.path = path;
        init();
    }
    
    /**
     * compile a path with a given schema.
     */
    public void compile(NSRecord schemaInfo) {
        if (pathInfo == null || pathInfo.length < 1) {
            return;
        }
        itemProcs = new WmPathItemProcessor[pathInfo.length];
        NSRecord  parent = schemaInfo;
        for (int i = 0; i < pathInfo.length; i++) {
            itemProcs[i] = new WmPathItemProcessor(parent, pathInfo[i]);
            NSField find = 
		NSRecordWmPathProcessor.get(parent, pathInfo[i]);
	    if (find instanceof NSRecord) {
		parent = (NSRecord) find;
	    } else {
		parent = null;
	    }
        }
    }
    
    /**
     * convert data object to an instance of the configured class name;
     * the data is returned unchanged when its dimension does not match,
     * it already has that class, or the conversion is not possible.
     */
    Object convertData(Object  data) {
        if (className == null || data == null) {
            return data;
        }
        int    dataDim = getDataDimension(data);
        if (getDataDimension() != dataDim) {
            return data;
        }
        String dataName = (data.getClass().isArray())
                        ? data.getClass().getComponentType().getName()
                        : data.getClass().getName();
        if (className.equals(dataName)) {
            return data;
        }
        
        Object target = null;
        Method create = null;
        // The class must offer a public static no-argument create method that returns IData. Any
        // reflection failure or other result leaves data unchanged.
        try {
            Class target_class = Class.forName( className );
            create = target_class.getMethod( "create", null );
            target = create.invoke(null, null);
            if (!(target instanceof IData)) {
                return data;
            }
        } catch (Exception e) {
            return data;
        }
        if (data instanceof IData) {
            if (target instanceof IDataCodable) {
                ((IDataCodable) target).setIData( (IData) data);
            } else {
                IDataUtil.copy( (IData) data, (IData) target);
            }
            return target;
        }
        // Each element gets its own new instance, and if any creation fails the original array is
        // returned. Two-dimensional data never matches IData[], so it comes back unchanged.
        if (data instanceof IData[]) {
            IData   array[] = (IData[]) data;
            IData[] targets = new IData[array.length];
            for (int i = 0; i < targets.length; i++) {
                try {
                    targets[i] = (IData) create.invoke(null, null);
                } catch (Exception e) {
                    return data;
                }
            }
            // The choice between setIData and a copy is made once, from the first instance created
            // above.
            if (target instanceof IDataCodable) {
                for (int i = 0; i < targets.length; i++) {
                    ((IDataCodable) targets[i]).setIData( array[i]);
                }
            } else {
                for (int i = 0; i < targets.length; i++) {
                   IDataUtil.copy( array[i], targets[i]);
                }
            }
            return targets;
        }
        return data;

    }

    /**
     * create path info from a path string. 
     */
    public static MapWmPathInfo create(String path) {
        // Returns null for an empty path, a path the parser rejects, or any exception while
        // parsing.
        if (path == null || path.length() == 0) {
            return null;
        }
        try {
            MapWmPathInfo aPathInfo = new MapWmPathInfo(path);
            if (aPathInfo.getPathItems() == null) {
                return null;
            } else {
                return aPathInfo;
            }
        } catch (Exception  e) {
            return null;
        }
    }
    
    /**
     * get an array of absolute index of path items against an IData
     * schema
     */
    public int[] getAbsPosition() {
        // Returns null before compile and when no item has a non-negative position. Otherwise
        // entries may still be negative for unresolved items.
        if (itemProcs == null || itemProcs.length == 0) {
            return null;
        }
        int    pos[] = new int[itemProcs.length];
        int    find  = 0;
        for (int i = 0; i < itemProcs.length; i++) {
            pos[i] = itemProcs[i].getAbsPosition();
            if (pos[i] >= 0) {
                find++;
            }
        }
        return (find == 0) ? null : pos;
    }
    
    /**
     * retrieve the class name
     */
    public String getClassName() {
        return className;
    }

    /**
     * get dimension of the data or leaf WmPathItem
     */
    public int getDataDimension() {
        // This and the other leaf accessors assume at least one path item.
        return pathInfo[pathInfo.length - 1].getDimension();
    }

    /**
     * dimension of the retrieved data
     */
    private int getDataDimension(Object data) {
        // Object[][] must be tested before Object[], since every two-dimensional array also
        // matches Object[].
        if (data instanceof Object[][]) {
            return 2;
        }
        if (data instanceof Object[]) {
            return 1;
        }
        return 0;

    }
    
    /**
     * get the name of the data or leaf WmPathItem
     */
    public String getDataName() {
        return pathInfo[pathInfo.length - 1].getName();
    }
    
    /**
     * get data path item
     */
    public WmPathItem getDataPathItem() {
        return pathInfo[pathInfo.length - 1];
    }
    
    /**
     * get data processor
     */
    public WmPathItemProcessor getDataProcessor() {
        return itemProcs[itemProcs.length - 1];
    }
    
    /**
     * get the type of the data or leaf WmPathItem
     */
    public int getDataType() {
        return pathInfo[pathInfo.length - 1].getType();
    }
    
    /**
     * get index of slot for dimension num; -1 if not found
     */
    public int getIndexForDimension(int num) {
        // Counts dimensions from the leaf outwards, starting at 1. A two-dimensional leaf takes
        // two slots, and the outer one is pathInfo.length, one past the last item. Ancestors with
        // dimension 1 follow, nearest first. Example: items A[], B, C[] map 1 to 2 and 2 to 0. A
        // num of zero or less, or above pathDim, yields -1.
        if (pathDim < num)
            return -1;
        int sum = 0;
        if (getDataDimension() == NSField.DIM_ARRAY) {
            if (++sum == num) 
                return pathInfo.length - 1;
        }
        else if (getDataDimension() == NSField.DIM_TABLE) {
            if (++sum == num)
                return pathInfo.length;
            if (++sum == num)
                return pathInfo.length - 1;
        }
        for (int i = pathInfo.length - 2; i >= 0; i--) {
            if (pathInfo[i].getDimension() == NSField.DIM_ARRAY) {
                if (++sum == num)
                    return i;
            }
        }
        
        return -1;
    }

    /**
     * retrieve item processors
     */
    public WmPathItemProcessor[] getItemProcessors() {
        // Compiles on first use without a schema, so the processors carry no record context.
        if (itemProcs == null) {
            compile(null);
        }
        return itemProcs;
    }
    
    /**
     * retrieve the java type of leaf node
     */
    public int getJavaType() {
        return pathInfo[pathInfo.length - 1].getJavaType();
    }

    /**
     * get node dimension info
     */
    public int[] getNodeDimInfo() {
        // Returns the field itself, so changes made by callers are seen here.
        return dims;
    }

    /**
     * get node dimension
     */
    public int getNodePathDimension() {
        return nodePathDim;
    }

    /**
     * get path character
     */
    public int getPathCharacter() {
        return pathChar;
    }

    /**
     * get path depth
     */
    public int getPathDepth() {
        return pathInfo.length;
    }
    
    /**
     * get dimension of the path
     */
    public int getPathDimension() {
        return pathDim;
    }

    /**
     * retrieve path display string
     */
    public String getPathDisplayString() {
        // Rebuilds the string from the items and stores it in path, so edits made to the items
        // after parsing show up. getPathString writes the same field.
        if (pathInfo != null && pathInfo.length > 0) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < pathInfo.length; i++) {
                sb.append(pathInfo[i].getDisplayString());
            }
            path = sb.toString();
        }
        return path;
    }

    /**
     * retrieve path string with ids
     */
    public String getPathID() {
        StringBuffer    sb = new StringBuffer();
        for (int i = 0; i < pathInfo.length; i++) {
            sb.append(pathInfo[i].getID());
        }
        return sb.toString();
    }
    
    /**
     * get path info with ids
     */
    public String[] getPathIDInfo() {
        String id[] = new String[pathInfo.length];
        for (int i = 0; i < pathInfo.length; i++) {
            id[i] = pathInfo[i].getID();
        }
        return id;
    }
    
    /**
     * get path info
     */
    public String[] getPathInfo() {
        return names;
    }

    /**
     * retrieve an array of WmPathItem's in the path
     */
    public WmPathItem[] getPathItems() {
        return pathInfo;
    }
    
    /**
     * retrieve path string
     */
    public String getPathString() {
        if (pathInfo != null && pathInfo.length > 0) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < pathInfo.length; i++) {
                sb.append(pathInfo[i].toString());
            }
            path = sb.toString();
        }
        return path;
    }

    public int getPathType() {
        return pathInfo[pathInfo.length - 1].getType();
    }

    /**
     * get an array of path items with index aligned with an IData schema
     */
    public WmPathItem[] getPosPathItems() {
        if (itemProcs == null || itemProcs.length == 0) {
            return null;
        }
        WmPathItem    pos[] = new WmPathItem[itemProcs.length];
        for (int i = 0; i < itemProcs.length; i++) {
            pos[i] = itemProcs[i].getPosPathItem();
        }
        return pos;
    }

    /**
     * retrieve type info; this could be used together with dim info to 
     * get the proper class constants to create IS data object.
     */
    public int[] getTypeInfo() {
        return types;
    }

    /**
     * path parser without schema info
     */
    private void init() {
        // On a parse failure the arrays stay null and create returns null.
        pathInfo = WmPathInfo.parsePath(path);
        if (pathInfo == null) {
            JournalLogger.logDebugPlus(2, 6, 50, path);
            return;
        }
        names = new String[pathInfo.length];
        for (int i = 0; i < pathInfo.length; i++) {
            names[i] = pathInfo[i].getName();
        }
        dims = new int[pathInfo.length];
        for (int i = 0; i < pathInfo.length; i++) {
            dims[i] = pathInfo[i].getNodeDimension();
        }
        types = new int[pathInfo.length];
        for (int i = 0; i < pathInfo.length; i++) {
            types[i] = pathInfo[i].getType();
        }
        // pathDim sums item dimensions, and nodePathDim sums node dimensions.
        pathDim = 0;
        for (int i = 0; i < pathInfo.length; i++) {
            pathDim += pathInfo[i].getDimension();
        }
        nodePathDim = 0;
        for (int i = 0; i < pathInfo.length; i++) {
            nodePathDim += pathInfo[i].getNodeDimension();
        }
        
        // SIMPLE means the leaf carries all of the path's dimension. A scalar parent over an array
        // leaf gives pathDim 1, equal to the leaf's 1. An array parent over a scalar leaf gives
        // GENERAL.
        if (pathInfo.length == 1) {
            pathChar = PATH_SINGLE;
        } else if (pathDim == pathInfo[pathInfo.length - 1].getDimension()) {
            pathChar = PATH_SIMPLE;
        } else {
            pathChar = PATH_GENERAL;
        }
    }
    
    /**
     * best effort flag
     */
    public boolean isBestEffort() {
        return bestEffort;
    }
    
    public static void main(String[] args) {
        String path = "/A(1)[1]/B;0;1";
        MapWmPathInfo pathInfo = MapWmPathInfo.create(path);
        System.out.println("path="+pathInfo.getPathString());
        // getPathItems returns the live array, so setArrayIndex on an item changes the next
        // getPathString result.
        WmPathItem items[] = pathInfo.getPathItems();
        items[1].setArrayIndex(1);
        System.out.println("path="+pathInfo.getPathString());
    }
    
    public void setBestEffort(boolean b) {
        bestEffort = b;
    }

    /**
     * set class name for the top node
     */
    public void setClassName(String className) {
        // A null class name turns convertData into a no-op.
        this.className = className;
    }

    /**
     * set path character
     */
    public void setPathCharacter(int mode) {
        // Overrides the classification computed by init.
        pathChar = mode;
    }

}
