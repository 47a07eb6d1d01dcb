/*
 * Carries, for one flow invocation, a table from target field names to the source paths of the
 * input map's copy entries, so values can later be fetched from their source. create builds it
 * only when the pipeline flags $doPathCopy as "true". addPathInfo places the table under $mapPath
 * in a pipeline, and removePathInfo takes the first such entry out again. getData reads the table
 * back from a pipeline and resolves the recorded source path, against the saved $oldPipeline when
 * there is one.
 */
package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.Namespace;

/** This class is used for storing path information for later data retrieval
 */
public class CopyPathInfo
{
    public final static String MAPPATH       = "$mapPath";
    public final static String PIPELINE      = "$oldPipeline";
    public final static String PATHCOPY      = "$doPathCopy";

    IData pathInfo;

    CopyPathInfo(IData path)
    {
        pathInfo = path;
    }

    void addPathInfo(IData pipeline)
    {
        if (pathInfo == null)
            return ;

        // Inserted as the first entry under $mapPath. removePathInfo deletes only the first
        // $mapPath entry.
        IDataCursor idc = pipeline.getCursor();
        if (idc.first())
            idc.insertBefore(MAPPATH, pathInfo);
        else
            idc.insertAfter(MAPPATH, pathInfo);
        idc.destroy();
    }

    /**
     * Returns null for missing arguments, an invoke without an input map, a missing or Java
     * service, or a pipeline whose $doPathCopy value is not the string "true".
     */
    static CopyPathInfo create(FlowInvoke inv, Namespace ns, IData pipeline, IData inputPipeline)
    {
        if (inv == null || ns == null || pipeline == null)
            return null;

        if (inv.getInputMap()==null)
            return null;

        NSService service = inv.getService(ns, inv.service);

        // Only continue for an existing service that is not a Java service.
        if (service == null || service.getServiceType().isJavaService())
            return null;

        IDataCursor idc = pipeline.getCursor();
        Object val = null;
        if (idc.first(PATHCOPY))
            val = idc.getValue();

        idc.destroy();

        if (val != null && "true".equals(val))
        {
            FlowMap map = inv.getInputMap();
            IData info = getCopyPathInfo(map);
            if (info == null)
                return null;

            // When a map invoke runs on a pipeline other than its input pipeline, the input
            // pipeline is stored last under $oldPipeline so getData resolves source paths against
            // it.
            if (inv instanceof FlowMapInvoke &&
                pipeline != inputPipeline && inputPipeline != null)
            {
                IDataCursor idci = info.getCursor();
                idci.last();
                idci.insertAfter(PIPELINE, inputPipeline);
                idci.destroy();
            }

            return new CopyPathInfo(info);
        }

        return null;
    }

    /**
     * Builds one entry per copy map, keyed by the target's data name with the source path as
     * value, kept in copy-map order by inserting after the cursor and moving on; returns null when
     * the map has no copy maps.
     */
    static IData getCopyPathInfo(FlowMap map)
    {
        FlowMapCopy maps[] = map.getCopyMaps();
        if (maps == null)
            return null;

        IData idMap = IDataFactory.create(maps.length);

        IDataCursor idc = idMap.getCursor();
        idc.first();
        for (int i = 0; i < maps.length; i++)
        {
            MapWmPathInfo pathInfo = maps[i].getParsedTo();
            idc.insertAfter(pathInfo.getDataName(), maps[i].getMapFrom());
            idc.next();
        }

        idc.destroy();
        return idMap;
    }

    /**
     * Returns null whenever a step fails: no $mapPath table, no string source for dataVal, an
     * unparseable path, no processor, or any exception while reading the data.
     */
    public static Object[] getData(IData pipeline, String dataVal)
    {
        IData pathInfo = getPathInfo(pipeline);
        if (pathInfo == null)
            return null;

        IDataCursor idc = pathInfo.getCursor();
        if (!idc.first(dataVal) || !(idc.getValue() instanceof String))
        {
            idc.destroy();
            return null;
        }

        String from = (String)idc.getValue();
        if (from == null)
        {
            idc.destroy();
            return null;
        }

        IData oldPipeline = null;
        if (idc.first(PIPELINE) && (idc.getValue() instanceof IData))
            oldPipeline = (IData)idc.getValue();

        idc.destroy();

        MapWmPathInfo mapPath = MapWmPathInfo.create(from);
        if (mapPath == null)
            return null;

        MapPathProcessorIf processor = MapPathProcessorFactory.create(mapPath);
        if (processor == null)
            return null;

        try
        {
            MapFlatData flatData = null;
            if (oldPipeline == null)
                flatData = processor.getDataObject(pipeline);
            else
                flatData = processor.getDataObject(oldPipeline);

            if (flatData == null)
                return null;

            return flatData.getData();
        }
        catch(Exception e)
        {
            return null;
        }
    }

    public static IData getPathInfo(IData pipeline)
    {
        IDataCursor idc = pipeline.getCursor();
        Object obj = null;
        if (idc.first(MAPPATH))
            obj = idc.getValue();

        idc.destroy();
        if (obj instanceof IData)
            return (IData)obj;

        return null;
    }

    /**
     * Unlike getData, this returns the stored source path string itself, found by resolving
     * $mapPath/dataVal as a path against the pipeline.
     */
    public static String getPathInfo(IData pipeline, String dataVal)
    {
        String path = MAPPATH + "/" + dataVal;
        MapWmPathInfo pathInfo = MapWmPathInfo.create(path);

        Object obj = IDataWmPathProcessor.getNode(pipeline, pathInfo.getPathItems());
        if (obj instanceof String)
            return (String)obj;
        return null;
    }

    void removePathInfo(IData pipeline)
    {
        if (pathInfo == null)
            return ;

        IDataCursor idc = pipeline.getCursor();
        if (idc.first(MAPPATH))
            idc.delete();
        idc.destroy();
    }

}
