/*
 * Keeps one process-wide, in-memory namespace that stores nodes in a table keyed by their NSName.
 * Node storage, lookup and removal work; creating packages, interfaces or services, invoking
 * services and asking for the root node throw UnsupportedOperationException. putNode stores a node
 * and then calls its register method, and deleteNode removes it and then calls unregister.
 * makeNode refuses a name that is already stored, while putNode, registerRecord and registerSchema
 * replace an existing entry. Callers reach the instance through current().
 */
package com.wm.lang.schema.sim;

import com.wm.data.IData;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.sim.resources.DExceptionBundle;
import com.wm.util.Values;

import java.util.Hashtable;

public class DNamespace extends Namespace {
    /**
     * The single instance handed out by current(); the private constructor keeps other code from
     * creating a second one.
     */
    static final DNamespace ns = new DNamespace();

    /**
     * Maps NSName to NSNode, so lookups depend on NSName's equals and hashCode; 11 is only the
     * starting capacity.
     */
    Hashtable nodes = new Hashtable(11);

    private DNamespace() {
      super();	
    }

   public NSInterface createInterface(NSPackage pkg, NSName nm) {
      throw new UnsupportedOperationException();
   }

   public NSPackage createPackage(String pkg) {
      throw new UnsupportedOperationException();
   }

   public NSService createService(NSPackage pkg, NSName nm, NSServiceType type) {
      throw new UnsupportedOperationException();
   }

   public static DNamespace current() {
      return ns;
   }

   /**
    * A null node, or one whose name is not stored, is ignored, so unregister runs only for a node
    * this table actually holds.
    */
   public void deleteNode(NSNode node) throws NSException {
      if (node != null && nodeExists(node.getNSName())) {
         nodes.remove(node.getNSName());
         node.unregister();
      }
   }

   public NSPackage[] getAllPackages() {
      throw new UnsupportedOperationException();
   }

   /**
    * The null guard comes first because Hashtable.get throws on a null key.
    */
   public NSNode getNode(NSName nm) {
      if (nm == null)
         return null;
      return (NSNode)nodes.get(nm);
   }

   /**
    * No packages are kept, so every name gives null.
    */
   public NSPackage getPackage(String pkg) {
      return null;
   }

   public NSInterface getRootNode() {
      throw new UnsupportedOperationException();
   }

   public IData invoke(NSService svc, IData in) throws Exception {
      throw new UnsupportedOperationException();
   }

   public Values invoke(NSService svc, Values in) throws Exception {
      throw new UnsupportedOperationException();
   }

   /**
    * Null input gives null. A name already present raises NSException with the NODE_EXISTS
    * message. Otherwise the node is stored and registered through putNode, and null is returned.
    */
   public IData makeNode(NSNode node) throws NSException {
      if (node == null)
         return null;
      if (nodeExists(node.getNSName()))
         throw new NSException(DExceptionBundle.class, DExceptionBundle.NODE_EXISTS, "");
      putNode(node);
      return null;
   }

   public boolean nodeExists(NSName nm) {
      return (nodes.containsKey(nm) ? true : false);
   }

   /**
    * Replaces any node already stored under the same name; register is called after the put.
    */
   public void putNode(NSNode node) {
      if (node == null)
         return;
      nodes.put(node.getNSName(), node);
      node.register();
   }

   /**
    * The modify flag has no effect; the call behaves exactly like putNode(node).
    */
   public void putNode(NSNode node, boolean modify) {
      putNode(node);
   }

   /**
    * Reports true after storing, because putNode itself throws nothing.
    */
   public boolean registerRecord(NSRecord rec) throws NSException {
      putNode(rec);
      return true;
   }

   public boolean registerSchema(NSSchema schema) throws NSException {
      putNode(schema);
      return true;
   }
}
