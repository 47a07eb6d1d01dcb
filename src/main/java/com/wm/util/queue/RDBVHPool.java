package com.wm.util.queue;

import com.wm.util.pool.ObjectPool;
import com.wm.util.pool.PooledObject;

/**
 * A pool of RDBValuesHash stores of one table (RDBVHPooledObj).
 */
class RDBVHPool extends ObjectPool
{
  private String gTableName;

  //--------------------------------------------------------------------------------
  public RDBVHPool(int minPool, int maxPool, String pname, String tableName)
  {
    // delayFill: createObject needs the table name, set after ObjectPool's constructor
    super(minPool, maxPool, pname, true);
    gTableName = tableName;
    initPool();
  }

  //--------------------------------------------------------------------------------
  public PooledObject createObject()
  {
    return new RDBVHPooledObj(this, gTableName);
  }
}
