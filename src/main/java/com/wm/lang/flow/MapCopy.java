/*
 * Copies data from one pipeline path to another. The constructor builds path processors for both
 * paths and precomputes commonPath, which tells copy how big each target level must be. copy reads
 * the source from one pipeline, sizes and creates the target path and data containers in the
 * other, writes the data, restores any tables found at the target path, and finally converts
 * values when the target path names a class. Each failure to find or create data ends the copy
 * early and is only logged.
 */
package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.lang.ns.WmPathItem;
import com.wm.util.JournalLogger;
import com.wm.util.pluggable.WmIDataList;

/**
 * MapCopy is responsible for copy data from one node in the pipeline to another.
 */
public class MapCopy implements MapCopyIf
{
  MapWmPathInfo fromPath;
  MapWmPathInfo toPath;
  MapPathProcessorIf fromProcessor;
  MapPathProcessorIf toProcessor;
  /**
   * One slot per target level (one extra when the target data is two-dimensional); each holds the
   * index into the source sizes that drives that level, or -1 for a level of size 1.
   */
  int[] commonPath;

  public MapCopy( MapWmPathInfo fromPath, MapWmPathInfo toPath )
  {
    this.fromPath = fromPath;
    this.toPath = toPath;
    toPath.setBestEffort( false );
    this.fromProcessor = MapPathProcessorFactory.create( fromPath );
    this.toProcessor = MapPathProcessorFactory.create( toPath );
    int len = toPath.getPathDepth();
    if ( toPath.getDataDimension() == 2)
       len ++;
    commonPath = new int[len];
    for( int i=0; i<commonPath.length; i++ )
      commonPath[i] = -1;

    int sum = Math.min( fromPath.getPathDimension(), toPath.getPathDimension() );
    // When either path has no dimensions every slot stays -1, so every target level is created
    // with size 1.
    if ( sum < 1 ) return;
    int i,j,k=0;
    for( i=1;i<=sum;i++ )
    {
       j = toPath.getIndexForDimension( i );
       k = fromPath.getIndexForDimension( i );
       // Example: if dimension 1 sits at target index 0 and source index 2, commonPath[0] becomes
       // 2, so target level 0 gets the size of source level 2.
       if ( (j!=-1) && (k!=-1))
         commonPath[j] = k;
    }
  }


 /**
   * Support for ClassName Object
   */
   private void classNameSupport(IData pipeline, MapError mapError)
   {

     // The container is looked up, not created, because copy has already built it before this
     // runs.
     MapFlatData pathContainer = toProcessor.getPathContainer(pipeline);
     if ( pathContainer == null)
     {
        // Both the journal entry and the mapError record are written only when this journal level
        // is enabled.
        if (JournalLogger.isLogEnabled(21, 50, 6))
        {
           Object[] o = { toPath.getPathDisplayString(), fromPath.getPathDisplayString() };
           JournalLogger.log(21, 50, 6, o);
           if (mapError != null) mapError.logError("Copy", "(GC-1) Cannot support the required class name at" + toPath.getPathID());
        }
        return;
     }

     Object targetParent[] = pathContainer.getData();

     // Only IData[] parents are handled: each element's value at the data path item is converted
     // by toPath and put back, and null values are skipped.
     if ( targetParent instanceof IData[] )
     {
        WmPathItem dataPathItem = toPath.getDataPathItem();
        Object data;
        for( int i=0; i<targetParent.length; i++ )
        {
          data = IDataWmPathProcessor.get((IData)targetParent[i], dataPathItem);
          if ( data != null )
          {
              data = toPath.convertData(data);
              IDataWmPathProcessor.put((IData)targetParent[i], data, dataPathItem);
          }
        }
     } else
     {
        if (JournalLogger.isLogEnabled(21, 50, 6))
        {
           Object[] o = { toPath.getPathDisplayString(), fromPath.getPathDisplayString() };
           JournalLogger.log(21, 50, 6, o);
           if (mapError != null) mapError.logError("Copy", "(GC-1) Cannot support the required class name at" + toPath.getPathID());
        }
     }
   }


   /**
    * Perform a copy from one part of a pipeline to another.
    *
    * @param original  pipeline that receives the copied data
    * @param cloned  pipeline the source data is read from
    * @exception Exception an exception occurred
    */
    public void copy( IData original, IData cloned )
      throws Exception
   {
     MapError mapError = MapError.create(original);
     // Tables at the target path are captured before any writing so they can be put back
     // afterwards.
     WmIDataList[] findTable = TableUtil.findTable(cloned, toPath.getPathItems());
     MapFlatData sourceObject = fromProcessor.getDataObject( cloned );
     // Without source data nothing is created or written in the target pipeline.
     if ( sourceObject == null )
     {
        if (JournalLogger.isLogEnabled(19, 50, 6))
        {
           Object[] o = { toPath.getPathDisplayString(), fromPath.getPathDisplayString() };
           JournalLogger.log(19, 50, 6, o);
           if (mapError != null) mapError.logError("Copy", "(GC) No source data available at "+ fromPath.getPathID());
        }
        return;
     }
     Object[] sourceData = sourceObject.getData();
     int[] sourceSize = sourceObject.getSizes();
     int i;
     int[] expectedSize = new int[commonPath.length];
     // Example: commonPath {-1, 2} with source sizes {3, 1, 4} gives expectedSize {1, 4}.
     for( i=0; i<expectedSize.length; i++ )
     {
        if ( commonPath[i] != -1 )
          expectedSize[i] = sourceSize[ commonPath[i] ];
        else
          expectedSize[i] = 1;
     }
     MapFlatData pathContainer = toProcessor.createPathContainer( original, expectedSize );
     if ( pathContainer == null )
     {
       if (JournalLogger.isLogEnabled(20, 50, 6))
       {
           Object[] o = { toPath.getPathDisplayString(), fromPath.getPathDisplayString() };
           JournalLogger.log(20, 50, 6, o);
           if (mapError != null) mapError.logError("Copy", "(GC-1) Cannot create target data at"+ toPath.getPathID());
       }
       return;
     }
     int[] dataSize = null;
     // The data size is taken from the last one or two expected sizes, by target data dimension;
     // with {1, 4} and dimension 1 it is {4}. Other dimensions leave it null.
     if ( toPath.getDataDimension() == 1 )
     {
       dataSize = new int[1];
       dataSize[0] = expectedSize[expectedSize.length-1];
     } else
     if ( toPath.getDataDimension() == 2 )
     {
       dataSize = new int[2];
       dataSize[0] = expectedSize[expectedSize.length-2];
       dataSize[1] = expectedSize[expectedSize.length-1];
     }
     MapFlatData dataContainer = toProcessor.createDataContainer(pathContainer, dataSize);
     if( dataContainer == null )
     {
        if (JournalLogger.isLogEnabled(20, 50, 6))
        {
           Object[] o = { toPath.getPathDisplayString(), fromPath.getPathDisplayString() };
           JournalLogger.log(20, 50, 6, o);
           if (mapError != null) mapError.logError("Copy", "(GC-2) Cannot create target data at"+ toPath.getPathID());
        }
        return;
     }
     Object targetParent[] = dataContainer.getData();
     // IData[] parents are written through the target's data processor; any other parent array
     // takes the values directly.
     if ( targetParent instanceof IData[] )
     {
       MapWmPathUtil.setData((IData[])targetParent,toPath.getDataProcessor(), sourceData, true, mapError );
     } else
       MapWmPathUtil.setData(targetParent, sourceData, true, mapError);

     if (findTable != null && findTable.length > 0)
     {
         TableUtil.recoverTable(original, toPath.getPathItems(), findTable);
     }

     // Runs last so the class-name conversion applies to the values just copied.
     if ( toPath.getClassName() != null ) classNameSupport(original, mapError);
  }

}
