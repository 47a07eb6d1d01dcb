/*
 * Client-side facade over an NSQuery that lists, creates, copies, moves, exports, caches and
 * deletes namespace nodes and packages. The Context and WmConnection constructors build the
 * NSQuery and, for server versions of 3.5 or later, refresh the schema registry at construction.
 * Methods forward to the nsQuery field; those declaring ServiceException catch NSRuntimeException
 * and rethrow the ServiceException held in its se field, while the cache helpers let NSQuery's
 * exceptions pass unchanged. The package-private nsQuery field is also assigned directly by
 * OldQuery.
 */
package com.wm.app.b2b.client;

import com.wm.app.b2b.client.ns.NSQuery;
import com.wm.app.b2b.client.ns.NSRuntimeException;
import com.wm.data.IData;
import com.wm.driver.comm.b2b.WmConnection;
import com.wm.driver.comm.b2b.WmConnectionParms;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSRegistry;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSTrigger;
import com.wm.lang.ns.NSType;
import com.wm.lang.ns.Namespace;
import com.wm.util.Values;

public class Query {

  /**
   * Set by each constructor except the no-arg one; all methods but getNamespace dereference it, so
   * it must be assigned before use.
   */
  NSQuery nsQuery;
  /**
   * Only the WmConnection constructor sets this; otherwise it stays 0.0.
   */
  double serverVersion;

  /**
   * Leaves nsQuery null; OldQuery relies on this and assigns the field itself.
   */
  public Query() {}

  public Query(Context ctx) {
    this.nsQuery = new NSQuery(ctx);
    try {
      // Refresh happens only for 3.5 or later; any exception from getServerVersion or the refresh
      // is swallowed, leaving the object usable without a refreshed registry.
      if (ctx.getServerVersion() >= 3.5 ){
        refreshSchemaRegistry();      
      }  
    } catch (Exception ex) {

    }
  }

  public Query(WmConnection ctx) {
    this.nsQuery = new NSQuery(ctx);
    try {
      WmConnectionParms ctxParms = ctx.getConnectionParms();
      // A missing $version argument defaults to 3.6, which passes the 3.5 check below and causes a
      // refresh.
      String sVersion = ctxParms.getArg("$version","3.6");
      if (sVersion != null)
      {
        // Double.valueOf parses e.g. "3.6" to 3.6; an unparsable string throws
        // NumberFormatException, which the catch below absorbs, leaving serverVersion at 0.0 and
        // skipping the refresh.
        serverVersion = Double.valueOf(sVersion);
      }
      if (serverVersion >= 3.5 )
      {
        refreshSchemaRegistry(); 
      }  
    } catch (Exception ex) {

    }
  }

  public void clearCache()
  {
    nsQuery.clearCache();
  }

  public void clearPackageCache()
  {
    nsQuery.clearPackageCache();
  } 

  public void copyNode(NSNode oldNSNode, NSPackage newNSPackage,
        NSName newNSName)
        throws ServiceException
  {
    try {
      nsQuery.copyNode(oldNSNode, newNSPackage, newNSName);
    }
    catch (NSRuntimeException nsre)
    {
      throw nsre.se;
    }
  }

  public IData copyNode(NSNode oldNSNode, NSPackage newNSPackage,
        NSName newNSName, boolean shouldCascade)
        throws com.wm.app.b2b.client.ServiceException 
  {
    try {
      // The cascading overload returns the IData that NSQuery produces for the copy, whereas the
      // three-argument copyNode returns nothing.
      return nsQuery.copyNode(oldNSNode, newNSPackage, newNSName, shouldCascade);
    }
    catch (NSRuntimeException nsre)
    {
      throw nsre.se;
    }
  }


  public NSInterface createInterface(NSPackage pkg, NSName name)
  {
     // No catch block, so an NSRuntimeException from NSQuery reaches the caller unwrapped.
     return nsQuery.createInterface(pkg, name);
  }

  public NSNode createNSNode(Values nodeVals, 
          NSPackage nsPkg, Values optionalParms)
        throws ServiceException
  {
    try {
      // nodeVals and optionalParms are passed through unchanged; this class reads neither.
      return nsQuery.createNSNode(nodeVals, nsPkg, optionalParms);
    }
    catch (NSRuntimeException nsre)
    {
      throw nsre.se;
    }
  }

  public NSPackage createPackage(String pkgName) 
        throws ServiceException
  {
    try {
      return nsQuery.createPackage(pkgName);
    }
    catch (NSRuntimeException nsre)
    {
      throw nsre.se;
    }
  }

  public NSService createService(NSPackage pkg, NSName name, 
          NSServiceType nsServiceType)
        throws ServiceException
  {
    try {
      return nsQuery.createService(pkg, name, nsServiceType);
    }
    catch (NSRuntimeException nsre)
    {
      throw nsre.se;
    }
  }

  public NSTrigger createTrigger(NSPackage pkg, NSName name)
            throws ServiceException 
  {
    try {
      return nsQuery.createTrigger(pkg, name);
    }
    catch (NSRuntimeException nsre)
    {
          throw nsre.se;
    }
  }

  public void deleteNode(NSNode nsNode)
        throws ServiceException
  {
    try {
      nsQuery.deleteNode(nsNode);
    }
    catch (NSRuntimeException nsre)
    {
      throw nsre.se;
    }
  }
  public void deleteNode(NSNode nsNode, boolean cascade )
          throws ServiceException 
  {
    try {
      // The cascade flag goes straight to NSQuery; the one-argument deleteNode above calls
      // NSQuery's own one-argument form rather than supplying a default.
      nsQuery.deleteNode(nsNode, cascade);
    }
    catch (NSRuntimeException nsre)
    {
      throw nsre.se;
    }
  }
  public byte[] exportNode(NSNode nsNode)
        throws ServiceException
  {
    try {
      return nsQuery.exportNode(nsNode);
    }
    catch (NSRuntimeException nsre)
    {
      throw nsre.se;
    }
  }

  public byte[] exportPackage(NSPackage pkg)
        throws ServiceException
  {
    try {
      return nsQuery.exportPackage(pkg);
    }
    catch (NSRuntimeException nsre)
    {
      throw nsre.se;
    }
  }

  public NSPackage[] getAllPackages()
        throws ServiceException
  {
    try {
      return nsQuery.getAllPackages();
    }
    catch (NSRuntimeException nsre)
    {
      throw nsre.se;
    }
  }

  public NSRegistry[] getAllRegistries() 
          throws ServiceException 
  {
    try {
       return nsQuery.getAllRegistries();
    }
    catch (NSRuntimeException nsre)
    {
      throw nsre.se;
    }
  }

  public int getCacheSize()
  {
    return nsQuery.getCacheSize();
  }

  public Namespace getNamespace()
  {
    // Returns the NSQuery itself, so calls made through the Namespace share this object's cache.
    return nsQuery;
  }

  public NSNode getNode(NSName name)
        throws ServiceException
  {
    try {
      return nsQuery.getNode(name);
    }
    catch (NSRuntimeException nsre)
    {
          throw nsre.se;
    }
  }

  public NSNode[] getNodeStubs(NSInterface nsInterface, NSPackage pkg,
            NSType[] types) 
              throws ServiceException 
  { 
    try {
      // Unlike getNodes below, this calls NSQuery's getNodeStubs; the difference between stubs and
      // full nodes is left to NSQuery.
      return nsQuery.getNodeStubs(nsInterface, pkg, types);
    }
    catch (NSRuntimeException nsre)
    {
          throw nsre.se;
    }

  }

  public NSNode[] getNodes(NSInterface nsInterface, NSPackage pkg, 
          NSType[] nsType)
        throws ServiceException
  {
    try {
      return nsQuery.getNodes(nsInterface, pkg, nsType);
    }
    catch (NSRuntimeException nsre)
    {
      throw nsre.se;
    }
  }

  public NSNode[] getNodes(NSPackage pkg)
        throws ServiceException
  {
    try{
	  // getRootNode already unwraps its own failures, so the catch here mainly covers an
	  // NSRuntimeException raised by root.getNodes; null is passed as the second argument.
	  NSInterface root = getRootNode();
          return root.getNodes(pkg, null);
    }
    catch (NSRuntimeException nsre)
    {
      throw nsre.se;
    }
  }

  public NSPackage getPackage(String pkgName)
        throws ServiceException
  {
    try {
      return nsQuery.getPackage(pkgName);
    }

    catch (NSRuntimeException nsre)
    {
      throw nsre.se;
    }
  }

  public NSInterface getRootNode()
        throws ServiceException
  {
    try {
      return nsQuery.getRootNode();
    }

    catch (NSRuntimeException nsre)
    {
            throw nsre.se;
    }
  }

  public IData makeNode(NSNode nsNode)
        throws ServiceException
  {
    try {
      return nsQuery.makeNode(nsNode);
    }

    catch (NSRuntimeException nsre)
    {
      throw nsre.se;
    }
  }

  public void moveNode(NSNode oldNSNode, NSPackage newNSPackage,
        NSName newNSName, boolean preserveLockState)
        throws ServiceException
  {
    try {
      // preserveLockState is forwarded as given; OldQuery's moveNode always passes false.
      nsQuery.moveNode(oldNSNode, newNSPackage, newNSName, preserveLockState);
    }

    catch (NSRuntimeException nsre)
    {
      throw nsre.se;
    }
  }

  public boolean nodeExists(NSName nodeName)
        throws ServiceException
  {
    try {
      return nsQuery.nodeExists(nodeName);
    }

    catch (NSRuntimeException nsre)
    {
      throw nsre.se;
    }
  }

  public void putNode(NSNode nsNode, boolean unlock)
        throws ServiceException
  {
    try {
      nsQuery.putNode(nsNode, unlock);
    }

    catch (NSRuntimeException nsre)
    {
      throw nsre.se;
    }
  }

  public NSNode refreshNode(NSNode nsNode)
  {
      // Returns whatever NSQuery yields for the node, without catching NSRuntimeException.
      return nsQuery.refreshNode(nsNode);
  }
  public void refreshSchemaRegistry() {

    nsQuery.refreshSchemaRegistry();
  }

  public void registerNSNodeListener(Object client, NSNode nsNode)
        throws ServiceException
  {
    try {
      nsQuery.registerNSNodeListener(client, nsNode);
    }

    catch (NSRuntimeException nsre)
    {
      throw nsre.se;
    }
  }

  public void setCacheSize(int maxCached)
  {
    // The limit is only forwarded; this class does no check on maxCached.
    nsQuery.setCacheSize(maxCached);
  }

  public void setContext(WmConnection ctx) 
  {
      // Replaces NSQuery's connection only; serverVersion is not updated and the schema registry
      // is not refreshed again.
      nsQuery.setContext(ctx);
  }

  public void sweepCache()
  {
    nsQuery.sweepCache();
  }
  public void sweepCache(String name)
  {
    nsQuery.sweepCache(name);
  }
  public void touchNode(NSNode node)
  {
    nsQuery.touchNode(node);
  }
  
  public void uncacheNode(NSName name)
  {
    // Drops the cached node for the name through NSQuery; like the other cache helpers it declares
    // no checked exception.
    nsQuery.uncacheNode(name);
  }

  public void unregisterNSNodeListener(Object client, NSNode nsNode)
              throws ServiceException
  {
    try {
          // client is passed as a plain Object; this class imposes no type on listeners.
          nsQuery.unregisterNSNodeListener(client, nsNode);
    }

    catch (NSRuntimeException nsre)
    {
      throw nsre.se;
    }

  }

}
