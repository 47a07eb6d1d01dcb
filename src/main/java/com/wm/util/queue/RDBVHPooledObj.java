/*
 * Wraps one RDBValuesHash store, opened at a fixed path, as a pool member that RDBMTValuesHash
 * borrows and returns with poolReturn(). Failures to create the store are logged rather than
 * thrown and leave the store null. poolInit() creates it again when it is null, and poolFree()
 * closes it.
 */
package com.wm.util.queue;

import com.wm.util.JournalLogger;
import com.wm.util.pool.PooledObject;

//--------------------------------------------------------------------------------
class RDBVHPooledObj extends PooledObject
{
  /**
   * Null when the store could not be created; allocPooledRDBVH refuses such objects, and the
   * next allocation tries again.
   */
  private RDBValuesHash gRdb;
  /**
   * Kept so that poolInit() can create the store again at the same path.
   */
  private String gPath;

  //--------------------------------------------------------------------------------
  public RDBVHPooledObj(RDBVHPool pool, String rdbvhPath) {
    super(pool);
    gPath = rdbvhPath;
    createRdbVH(rdbvhPath);
  }
  
  //--------------------------------------------------------------------------------
  private void createRdbVH(String path) {
    try {
      gRdb = RDBValuesHash.createStore(path);
    }
    catch(Exception e) {
      JournalLogger.log(JournalLogger.LOG_EXCEPTION, JournalLogger.FAC_VALHSH, e);  // $JL-EXC$
      gRdb = null;
      return;
    }
  }
  
  //--------------------------------------------------------------------------------
  public RDBValuesHash getRdbVH() {
    return gRdb;
  }
  
  //--------------------------------------------------------------------------------
  public void poolFree() {
    try {
      // If creation failed, gRdb is null and the resulting NullPointerException is caught and
      // logged like a failed close.
      gRdb.close();
    } catch (Exception e) {
      JournalLogger.log(JournalLogger.LOG_EXCEPTION, JournalLogger.FAC_VALHSH, e);  // $JL-EXC$
    }
  }
  
  //--------------------------------------------------------------------------------
  public void poolInit(){
    if (gRdb == null)
      createRdbVH(gPath);
  }
}
