/*
 * Chooses the store implementation for a path. When the watt.server.cluster.aware system property
 * is not "true" (case-insensitive), it uses the file-system store. Otherwise it loads the factory
 * class named by watt.server.cluster.storeProvider, creates it with its no-argument constructor
 * and delegates to it.
 */
package com.wm.util.queue;

import com.wm.util.Config;

//--------------------------------------------------------------------------------
public class ValuesHashFactory {

  //--------------------------------------------------------------------------------
  public static ValuesHash create(String path) throws Exception {
    if(!Boolean.valueOf(
      System.getProperty("watt.server.cluster.aware", "false")).booleanValue()) {
      return FSValuesHash.create(path);
    }
    Class c = Class.forName(Config.getProperty("watt.server.cluster.storeProvider"));
    // The configured class must implement ValuesHashFactoryIf, or this cast throws
    // ClassCastException.
    ValuesHashFactoryIf vhfi = (ValuesHashFactoryIf) c.newInstance();
    return vhfi.create(path);
  }

  //--------------------------------------------------------------------------------
  public static ValuesHash createInCluster(String path) throws Exception {
    String rootName = System.getProperty("watt.server.cluster.db");
    // The path is appended directly to the root name, so any separator has to come with path.
    return create(rootName + path);
  }
}
