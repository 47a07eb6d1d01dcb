/*
 * Builds client-side namespace nodes by looking up a class name for a node type and reflectively
 * calling that class's static factory method. A single shared instance is created lazily with
 * double-checked locking. Its built-in mappings and two fallback class names are filled in before
 * the instance is published. The public create resolves the class name from the type's value: a
 * registered mapping wins, otherwise service types use the default service class and all other
 * types use the default node class. The private create then loads that class through the current
 * class loader and invokes its create(Namespace, Values, ContextWrapper).
 */
package com.wm.app.b2b.client.ns;

import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSTrigger;
import com.wm.lang.ns.NSType;
import com.wm.lang.ns.Namespace;
import com.wm.util.Values;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class NSNodeFactory {

    /**
     * Volatile so that a thread skipping the synchronized block still sees a fully built factory
     * whose defaults are already registered.
     */
    private static volatile NSNodeFactory instance = null;
    /**
     * Keys are the values returned by NSType.getValue(), so a later register call for the same
     * value replaces the earlier class name.
     */
    private Map nsTypesAndNSNodes;
    private String defaultNSNode;
    private String defaultNSService;
    private ClassLoader classLoader;

    private NSNodeFactory() {
        this.nsTypesAndNSNodes = new HashMap();
        this.defaultNSNode = null;
        this.defaultNSService = null;
        // Class names are resolved through this loader, which is this class's own loader until
        // registerClassLoader replaces it.
        this.classLoader = this.getClass().getClassLoader();
    }

    public NSNode create(NSType nsType, Namespace aNamespace, Values aValues, ContextWrapper aContextWrapper) {
         if (nsType == null) {
             System.out.println("ASSERT in NSNodeFactory.create(): NSType is null.");
             return null;
         } else {
             String nsNodeClassName = null;
             // For example, the flow/default service type maps to LazyClientFlowService, while a
             // service type whose value was never registered falls back to defaultNSService.
             if (nsTypesAndNSNodes.containsKey(nsType.getValue())) {
                 nsNodeClassName = (String) nsTypesAndNSNodes.get(nsType.getValue());
             } else {
                 if (nsType instanceof NSServiceType) {
                 nsNodeClassName = defaultNSService;
                 } else {
                     nsNodeClassName = defaultNSNode;
                 }
             }
             return create(nsNodeClassName, aNamespace, aValues, aContextWrapper);
         }
    }

 /**
  * Returns null when no class name is resolved or reflection fails, so callers of the public
  * create must handle a null node.
  */
 private NSNode create(String nsNodeClassName, Namespace aNamespace, Values aValues, ContextWrapper aContextWrapper) {
     if (nsNodeClassName == null) {
         System.out.println("ASSERT in NSNodeFactory.create(): nsNodeClassName is null.");
         return null;
     }
     try {
         Class cls = classLoader.loadClass(nsNodeClassName);
         Class[] paramClasses = new Class[3];
         paramClasses[0] = Namespace.class;
         paramClasses[1] = Values.class;
         paramClasses[2] = ContextWrapper.class;
         // getDeclaredMethod finds only a method declared on that exact class, not an inherited
         // one, and the null target passed to invoke requires the method to be static.
         Method method = cls.getDeclaredMethod("create", paramClasses);
         return (NSNode) method.invoke(null, new Object[] { aNamespace, aValues, aContextWrapper });
     } catch (ClassNotFoundException e) {
         e.printStackTrace();
         return null;
     } catch (NoSuchMethodException e) {
         e.printStackTrace();
         return null;
     } catch (InvocationTargetException e) {
         e.printStackTrace();
         return null;
     } catch (IllegalAccessException e) {
         e.printStackTrace();
         return null;
     }
 }     
 
 public static NSNodeFactory getInstance() {
     if(instance == null) {
         synchronized(NSNodeFactory.class) {
             if(instance == null){
                 // The defaults are registered on a local object before it is assigned, so no
                 // other thread can observe an empty mapping.
                 NSNodeFactory factory = new NSNodeFactory();
                 factory.registerDefaultNSNodes();
                 instance = factory;
             }
         }
     }
     return instance;
 }

 /**
  * Always returns true, and a null nodeType fails on getValue().
  */
 public boolean register(NSType nodeType, String nsNodeClassName) {
     this.nsTypesAndNSNodes.put(nodeType.getValue(), nsNodeClassName);
     return true;
 }

 public void registerClassLoader(ClassLoader aClassLoader) {
     this.classLoader = aClassLoader;
 }

 public void registerDefault(String anNSNodeClassName) {
     this.defaultNSNode = anNSNodeClassName;
 }

 /**
  * Besides the per-type mappings, this sets ClientService as the fallback for unregistered service
  * types and ClientPlugInNode as the fallback for all other types.
  */
 private void registerDefaultNSNodes() {
     register(NSInterface.TYPE, "com.wm.app.b2b.client.ns.ClientInterface");
     register(NSServiceType.create("AdapterService", "unknown"), "com.wm.app.b2b.client.ns.ClientPlugInService");
     register(NSServiceType.create("AdapterService", "default"), "com.wm.app.b2b.client.ns.ClientPlugInService");
     register(NSServiceType.create("flow", "default"), "com.wm.app.b2b.client.ns.LazyClientFlowService");
     register(NSServiceType.create("flow", "webservice"), "com.wm.app.b2b.client.ns.LazyClientFlowService");
     register(NSServiceType.create("flow", "unknown"), "com.wm.app.b2b.client.ns.LazyClientFlowService");
     registerDefaultService("com.wm.app.b2b.client.ns.ClientService");
     register(NSRecord.TYPE, "com.wm.app.b2b.client.ns.ClientRecord");
     register(NSSchema.TYPE, "com.wm.app.b2b.client.ns.ClientSchema");
     register(NSTrigger.TYPE, "com.wm.app.b2b.client.ns.ClientTrigger");
     registerDefault("com.wm.app.b2b.client.ns.ClientPlugInNode");
 }

 public void registerDefaultService(String anNSNodeClassName) {
     this.defaultNSService = anNSNodeClassName;
 }

}
