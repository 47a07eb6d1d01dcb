package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.WmPathItem;
import com.wm.util.JournalLogger;

import java.util.Vector;

/**
 * A WmPathProcessor implements path-based interface to a map entry.
 * A task of this class is to construct a path container and a data container
 * based on a pipeline. Based on the path container and data container, the
 * data value can be retrieved or linked to a pipeline. 
 * Note that data container and path container are stored in an instance of
 * MapFlatData.
 */
public class MapWmPathProcessor
    implements MapPathProcessorIf {

    /* path info of this path processor */
    MapWmPathInfo pathInfo;

    /**
     * constructor
     */
    public MapWmPathProcessor(MapWmPathInfo pathInfo) {
        this.pathInfo = pathInfo;
    }

    /**
     * create an array under scalar path nodes
     */
    IData[] createArrayContainer(IData[] parent, WmPathItemProcessor itemProc,
        int size) {

        // Returns null when there are no parents. Existing arrays are reused. New ones are made
        // only when none exist and size is positive; otherwise null comes back.
        if (parent == null || parent.length == 0) {
            return null;
        }
        
        IData[]    data = retrieveArrayContainer(parent, itemProc, true);

        if (data == null && size > 0) {
            data = new IData[parent.length*size];
            for (int j = 0; j < parent.length; j++) {
	        IData[] aValue = new IData[size];
                for (int i = 0; i < size; i++) {
                    aValue[i] = IDataFactory.create(1);
                }
                itemProc.put(parent[j], aValue);
                // Children are flattened parent by parent, so parent j's k-th child lands at k +
                // j*size. With 2 parents and size 3 there are 6 entries, and parent 1's first
                // child sits at 3.
                for (int k = 0; k < size; k++)
                    data[k+j*size] = aValue[k];
            }
        }
        return data;
    }
    
    /**
     * create data container with specified dimension and sizes
     */
    Object createDataContainer(int type, int dim, int[] size) {
        // Type 1 yields String arrays, and null for dim 0. Types 2 and 4 yield IData values, and
        // type 3 yields plain Objects. Other type and dim pairs return null. size needs one entry
        // per dimension.
        Object obj = null;
        if (type == NSField.FIELD_STRING) {
            if (dim == NSField.DIM_SCALAR) {
                obj = null;
            }
            else if (dim == NSField.DIM_ARRAY) {
                obj = new String[size[0]];
            }
            else if (dim == NSField.DIM_TABLE) {
                obj = new String[size[0]][size[1]];
            }
        }
        else if (type == NSField.FIELD_RECORD ||
                 type == NSField.FIELD_RECORDREF) {
            if (dim == NSField.DIM_SCALAR) {
                obj = IDataFactory.create(1);
            }
            else if (dim == NSField.DIM_ARRAY) {
                obj = new IData[size[0]];
            }
        }
        else if (type == NSField.FIELD_OBJECT) {
            if (dim == NSField.DIM_SCALAR) {
                obj = new Object();
            }
            else if (dim == NSField.DIM_ARRAY) {
                obj = new Object[size[0]];
            }
        }
        return obj;
    }
    
    /**
     * create data container; this method assumes valid pathContainer
     */
    public MapFlatData createDataContainer(
        MapFlatData pathContainer,
        int[] expectedSize) {
        // check if data container exist
        MapFlatData dataContainer = getDataContainer(pathContainer);
        
        // An existing leaf value wins, and nothing is overwritten.
        if (dataContainer != null) {
            return dataContainer;
        }
        
        int type = pathInfo.getDataType();
        int dim  = pathInfo.getDataDimension();
        String tag = pathInfo.getDataName();
        
        if (dim == NSField.DIM_SCALAR) {
            return pathContainer;   // no need to create data container
        }

        IData[] parents  = (IData[]) pathContainer.getData();
        int[] dataSize = pathContainer.getSizes();
        Object[] data  = new Object[parents.length];

        WmPathItemProcessor dataProc = pathInfo.getDataProcessor();
        // Because the lookup above fails when even one parent lacks the leaf, every parent gets a
        // fresh value here, replacing any that existed.
        for (int i = 0; i < parents.length; i++) {
            data[i] = createDataContainer(type, dim, expectedSize);
            dataProc.put(parents[i], data[i]);
        }
        if (dim == NSField.DIM_ARRAY) {
            // Writes into the sizes array returned by getSizes.
            dataSize[dataSize.length-1] = expectedSize[0];
        }
        else if (dim == NSField.DIM_TABLE) {
            // Rows of every parent's two-dimensional value are laid end to end. The first parent's
            // row count serves as the stride, which holds because all share expectedSize[0].
            Object aValue[] = (Object[]) data[0];
            Object result[] = new Object[data.length * aValue.length];
            for (int i = 0; i < data.length; i++) {
                aValue = (Object[]) data[i];
                int k  = i * aValue.length;
                for (int j = 0; j < aValue.length; j++) {
                    result[j+k] = aValue[j];
                }
            }
            data     = result;
            int sz[] = pathContainer.getSizes();
            // Sizes grow by one slot, and the leaf slot plus the new last slot take the two
            // expected sizes. Example: sizes {1,2,0} with expected {3,4} become {1,2,3,4}.
            dataSize = new int[dataSize.length + 1];
            System.arraycopy(sz, 0, dataSize, 0, sz.length-1);
            dataSize[sz.length - 1] = expectedSize[0];
            dataSize[sz.length]     = expectedSize[1];
        }
 
        return new MapFlatData(data, dataSize);
    }

    /**
     * create path container for retrieval; this container contains all
     * nodes of IData path between the input pipeline and the data object.
     */
    public MapFlatData createPathContainer(IData pipeline, int[] valuesSize) {
        // Walks every item except the leaf and creates missing nodes. valuesSize needs an entry
        // for each non-leaf item, giving the array length per parent. Array levels that cannot be
        // found or created, and items of dimension above 1, yield null. The leaf slot of the sizes
        // stays 0.
        WmPathItem[] findPath       = pathInfo.getPathItems();
        WmPathItemProcessor itemProcs[]
                        = pathInfo.getItemProcessors();

        IData[] next = new IData[1];
        next[0]      = pipeline;
        int[] dataSize = new int[findPath.length];
        for (int i = 0; i < findPath.length - 1; i++) {
            if (findPath[i].getDimension() == NSField.DIM_SCALAR) {
                next = createScalarContainer(next, itemProcs[i]);
                dataSize[i] = valuesSize[i];
            }
            else if (findPath[i].getDimension() == NSField.DIM_ARRAY) {
                IData[] containers = createArrayContainer(next, itemProcs[i],
                    valuesSize[i]);
                if (containers == null) {
                    return null;
                }
                dataSize[i] = valuesSize[i];
                next        = containers;
            }
            else {
                JournalLogger.logDebugPlus(2, 8, 50,
                    pathInfo.getPathID());
                return null;
            }
        }

        // create path container
        return new MapFlatData(next, dataSize);
    }

    /**
     * create scalar container under array path nodes
     */
    IData[] createScalarContainer(IData[] parent, WmPathItemProcessor itemProc){
        // Any value that is not IData, even a non-null one, is replaced by a new IData stored in
        // the parent.
        if (parent == null || parent.length == 0) {
            return null;
        }
        IData[]  data = new IData[parent.length];
        for (int j = 0; j < parent.length; j++) {
            Object o = itemProc.get(parent[j]);
            if (o instanceof IData) {
                data[j] = (IData) o;
            }
            else {
                data[j] = null;
            }
            if (data[j] == null) {
                data[j] = IDataFactory.create(1);
                itemProc.put(parent[j], data[j]);
            }
        }
        return data;
    }

    /**
     * retrieve data container given path container; return null if data
     * container does not exist or path container is corrupted.
     */
    public MapFlatData getDataContainer(MapFlatData pathContainer) {
        if (pathContainer == null)
            return null;

        // check for top level
        if (pathInfo.getDataDimension() == 0) {
            // For a scalar leaf the path container doubles as the data container, and its leaf
            // size slot is set here.
            pathContainer.setSize(1, pathInfo.getPathDepth()-1);
            return pathContainer; // for top level, path is data container
        }
        
        IData[] next = (IData[]) pathContainer.getData();
        int[] dim = pathContainer.getSizes();

        if (next == null || next.length == 0) {
            return null;
        }

        Object[] obj  = new Object[next.length];
        WmPathItemProcessor dataProc = pathInfo.getDataProcessor();

        // All or nothing: one parent without the leaf value makes the whole result null.
        for (int i = 0; i < next.length; i++) {
            obj[i] = dataProc.get(next[i]);
            if (obj[i] == null) { // data container not exist
                return null;
            }
        }
            
        int    dim0      = pathInfo.getDataDimension();
        int    type0     = pathInfo.getDataType();
        Object data[]    = null;
        int[]  dataSize  = null;

        if (dim0 == NSField.DIM_ARRAY) {
            data = obj;
            dataSize        = pathContainer.getSizes();
            dataSize[dataSize.length-1] = obj.length;
        } 
        else if (dim0 == NSField.DIM_TABLE) {
            Vector collector = new Vector();
			for (int i = 0; i < obj.length; i++)
			{
                // Only Object[][] values contribute rows, and other values are skipped.
                if (obj[i] instanceof Object[][])
				{
	                Object[][] aValue = (Object[][]) obj[i];
	                for (int j = 0; j < aValue.length; j++)
	                {
	                    collector.addElement(aValue[j]);
	                }
				}
			}
            if (collector.size() > 0) {
                data = new Object[collector.size()];
                collector.copyInto(data);
            }
            dataSize        = pathContainer.getSizes();
            if (data != null) {
                // Rows per parent, by integer division. Example: 2 parents with 3 rows each give 6
                // rows and a last size of 3.
                dataSize[dataSize.length-1] = data.length / obj.length;
            }
        }
        // Null when no rows were collected.
        return (data == null) ? null : new MapFlatData(data, dataSize);
    }

    /**
     * get data object given a pipeline
     * Note: this method returns data object aligned with last slot of the
     *       path. 
     */
    public MapFlatData getDataObject(IData pipeline) {
        // retrieve path container
        MapFlatData pathContainer = getPathContainer(pipeline);
        // Null from either lookup means the path or the leaf is absent.
        if (pathContainer == null) {
            return null;
        }
        
        // retrieve data container
        MapFlatData dataContainer = getDataContainer(pathContainer);
        
        if (dataContainer == null) {
            return null;
        }
        
        // retrieve data object
        return getDataObject(dataContainer);

    }
    
    /**
     * retrieve data object based on data container. When dim of data is 1
     * or larger, this method aggregates data elements into a single array.
     * Accordingly, the size of the processed data container is adjusted.
     */
    public MapFlatData getDataObject(MapFlatData dataContainer) {
        if (dataContainer == null) {
            return null;
        }
        
        String tag0  = pathInfo.getDataName();
        int dim0     = pathInfo.getDataDimension();
        int type0    = pathInfo.getDataType();
        int java_type= pathInfo.getJavaType();
        Object data[]= null;
        int[]  dataSize = null;

        if (dim0 != NSField.DIM_SCALAR) {
            Object[] parent = dataContainer.getData();
            if (parent == null || parent.length == 0) {
                return null;
            }
            // construct data
            Vector collector = new Vector();
            for (int i = 0; i < parent.length; i++) {
	    	    // Each entry's elements are concatenated in order. Null entries add nothing but
	    	    // still count in the divisor below.
	    	    Object[] aValue = (parent[i] instanceof Object[]) ? (Object[]) parent[i] : null;
                if (aValue != null) {
                    for (int j = 0; j < aValue.length; j++)
                    {
                            collector.addElement(aValue[j]);
                    }
                }
            }
            // Elements per entry, by integer division: 2 entries of 3 elements give 6 elements and
            // size 3.
            int size = collector.size() / parent.length;
            data = MapWmPathUtil.createList(type0, java_type, collector.size());
            collector.copyInto(data);
            if (dim0 == NSField.DIM_ARRAY) {
                dataSize = dataContainer.getSizes();
                dataSize[dataSize.length-1] = size;
            }
            else {
                int[] sz = dataContainer.getSizes();
                dataSize = new int[sz.length+1];
                System.arraycopy(sz, 0, dataSize, 0, sz.length);
                dataSize[dataSize.length-1] = size;
            }
        }
        else {
            IData[] parent = (IData[]) dataContainer.getData();
            data = new Object[parent.length];
            WmPathItemProcessor dataProc = pathInfo.getDataProcessor();
            // One value per parent, possibly null, and the leaf slot is set to 1.
            for (int i = 0; i < parent.length; i++) {
                data[i] = dataProc.get(parent[i]);
            }
            dataSize = dataContainer.getSizes();
            dataSize[dataSize.length-1] = 1;
        }
        return new MapFlatData(data, dataSize);
    }
    
    /**
     * retrieve path container
     * Notes: a)  if path container does not exist, return null
     *        b)  aggregation of dim changing is supported for array.
     *        c)  path container returned by this method contains special
     *            sizes definition: dim for the leaf node is defined as 0.
     */
    public MapFlatData getPathContainer(IData pipeline) {
        IData[] next = new IData[1];
        next[0]      = pipeline;
        WmPathItem[] findPath = pathInfo.getPathItems();
        WmPathItemProcessor itemProcs[] = pathInfo.getItemProcessors();
        int[] dataSize = new int[findPath.length];
        // Before any array level, a missing scalar node ends the lookup with null. After one, a
        // missing node is filled with a new IData that is not stored, which keeps the flattened
        // entries aligned.
        boolean is_aggregate = false;
        for (int i = 0; i < dataSize.length - 1; i++) {
            if (findPath[i].getDimension() == NSField.DIM_SCALAR) {
                next = retrieveScalarContainer(next, itemProcs[i], 
                    is_aggregate);
                if (next == null)
                    // scalar container not exist or corrupted
                    return null; 
                dataSize[i] = 1;
            }
            else if (findPath[i].getDimension() == NSField.DIM_ARRAY) {
                IData[] containers = retrieveArrayContainer(next, itemProcs[i], false);
                if (containers == null) {
                    // array container may not exist, or empty
                    return null;
                }
                // Per-parent element count, by integer division. retrieveArrayContainer rejects
                // differing non-empty sizes.
                dataSize[i] = containers.length / next.length;
                next = containers;
                is_aggregate = true;
            }
            else {
                JournalLogger.logDebugPlus(2, 8, 50,
                    pathInfo.getPathID());
                // array path, such as array of array not supported
                return null;
            }
        }
        return new MapFlatData(next, dataSize);
    }

    /**
     * get path info
     */
    public MapWmPathInfo getPathInfo() {
        return pathInfo;
    }

    /**
     * retrieve array containers under scalar nodes
     */
    IData[] retrieveArrayContainer(IData[] parent, WmPathItemProcessor pathItem, boolean store) {
        // parent must be non-null. A value that is not IData[] counts as missing. With store, the
        // arrays filled in for missing parents are put under them when they have elements.
        Object[] objs   = new Object[parent.length];
        int     len     = 0;
        int     num     = 0;
        int     commonSize = 0;
        boolean found   = false;
        
        for (int j = 0; j < parent.length; j++) {
            Object o = pathItem.get(parent[j]);
            if (o instanceof IData[]) {
                objs[j] = o;
                int curSize = ((IData[]) o).length;
                // Empty arrays neither set nor break the common size.
                if (commonSize == 0 && curSize != 0) {
		    commonSize = curSize;
		}
		if (curSize != 0 && curSize != commonSize) {
		    return null; // non-empty arrays must share one size
		}
                len += curSize;
                num++;
            } 
            else { 
                // children without an array are filled in below
                objs[j] = null;
                found   = true;
            }
        }
        // Null when no parent holds an array.
        if (num == 0) {
            return null;
        }
        
        if (found) {
            // expand array & fill fields, assuming all array sizes for
            // a parent are the same
            len /= num;
            for (int j = 0; j < objs.length; j++) {
                if (objs[j] == null) {
                    IData o[] = new IData[len];
                    for (int k = 0; k < len; k++) {
                        o[k] = IDataFactory.create(1);
                    }
                    objs[j] = o;
                    if (store && len > 0) {
                        pathItem.put(parent[j], o);
                    }
                }
            }
        }
        
        Vector collector = new Vector();
        for (int j = 0; j < parent.length; j++) {
            if (objs[j] instanceof IData[]) {
                IData[] aValue = (IData[]) objs[j];
                for (int k = 0; k < aValue.length; k++) {
                    // Null elements are replaced inside the array returned by get.
                    if (aValue[k] == null) {
                        aValue[k] = IDataFactory.create(1);
                    }
                    collector.addElement(aValue[k]);
                }
            }
        }
        // Null when every array is empty.
        if (collector.size() == 0) {
            return null;
        }
        IData[] data = new IData[collector.size()];
        collector.copyInto(data);
        return data;
    }
    
    /**
     * retrieve scalar containers under array nodes
     */
    IData[] retrieveScalarContainer(IData[] parent, WmPathItemProcessor pathItem,
        boolean create) {
        // Null or empty parents give null. With create false, one missing node returns null. With
        // create true, it is filled with a new IData that is not stored in the parent.
        if (parent == null || parent.length == 0) {
            return null;
        }
        IData[]  data = new IData[parent.length];
        for (int j = 0; j < parent.length; j++) {
            Object o = pathItem.get(parent[j]);
            if (o instanceof IData) {
                data[j] = (IData) o;
            }
            else {
                if (!create)
                    return null;
                
                data[j] = IDataFactory.create(1);
            }
        }
        return data;
    }

    /**
     * set path info
     */
    public void setPathInfo(MapWmPathInfo pathInfo) {
        this.pathInfo = pathInfo;
    }

}
