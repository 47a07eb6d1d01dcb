/*
 * Namespace client that forwards each call to one NSQuery, built from a Context and kept in the
 * nsQuery field inherited from Query. Methods that declare ServiceException catch the unchecked
 * NSRuntimeException from NSQuery and rethrow the ServiceException it carries, so callers handle
 * only the checked type. It differs from Query in moveNode, which always passes false as the
 * fourth argument, and in how getNodes(NSPackage) is routed through the root interface.
 */
package com.wm.app.b2b.client;

import com.wm.app.b2b.client.ns.NSQuery;
import com.wm.app.b2b.client.ns.NSRuntimeException;
import com.wm.data.IData;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSType;
import com.wm.lang.ns.Namespace;

public class OldQuery extends Query {

  /**
   * The implicit super() call runs Query's empty constructor, so this is the only NSQuery created
   * for the object.
   */
  public OldQuery(Context ctx) {
    this.nsQuery = new NSQuery(ctx);
    try {
      // The schema registry is refreshed only for servers reporting version 3.5 or later; for
      // example 3.0 skips it and 3.5 triggers it.
      if (ctx.getServerVersion() >= 3.5 ){
        refreshSchemaRegistry(); 
      }  
    } catch (Exception ex) {

    }

  } 

  public void clearCache()
  {
    nsQuery.clearCache();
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
      // NSRuntimeException carries a ServiceException in its se field; rethrowing that field turns
      // the unchecked failure into the checked one declared here, and each catch block below
      // repeats this.
      throw nsre.se;
    }
  }

  public NSInterface createInterface(NSPackage pkg, NSName name)
  {
    // No catch here, so an NSRuntimeException from createInterface reaches the caller unchanged.
    return nsQuery.createInterface(pkg, name);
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

  public Namespace getNamespace()
  {
    // Returns the NSQuery itself, so work done through the Namespace shares state with this
    // object's other calls.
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
          // Lists a package's nodes by asking the root interface, with null as the second
          // argument, instead of calling NSQuery's getNodes directly.
          return getRootNode().getNodes(pkg, null);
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
        NSName newNSName)
        throws ServiceException
  {
    try {
      // false is passed as the fourth argument, which Query names preserveLockState, so callers of
      // this class cannot ask to keep the lock state.
      nsQuery.moveNode(oldNSNode, newNSPackage, newNSName, false);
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

  public void refreshSchemaRegistry() {

    nsQuery.refreshSchemaRegistry();
  }  
}
