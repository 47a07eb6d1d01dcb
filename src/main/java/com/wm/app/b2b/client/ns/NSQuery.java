package com.wm.app.b2b.client.ns;

import com.wm.app.b2b.client.CachedNSNodeListener;
import com.wm.app.b2b.client.Context;
import com.wm.app.b2b.client.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.driver.comm.b2b.WmConnection;
import com.wm.lang.ns.EventDescription;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRegistry;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSTrigger;
import com.wm.lang.ns.NSType;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.SchemaRegistry;
import com.wm.util.Debug;
import com.wm.util.Values;
import com.wm.util.sort.QuickSort;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Client-side namespace that loads nodes from the server on demand and keeps them in nodes;
 * gCacheStack bounds how many of them stay loaded before being swapped for stubs.
 */
public class NSQuery extends Namespace {

    /**
     * This is the context that the Query uses to invoke the server.  It
     * can be reset later via a call to setContext().
     * <p>
     * @see		NSQuery#setContext
     */
    ContextWrapper context;

    /**
     * This will be the root node for this namespace.
     */
    NSInterface root = ClientInterface.create(this,null);

    /**
     * This will be a map of loaded nodes.
     *
     * <p>To ensure that there is at most one NSNode instance per
     * NSName instance, we maintain a map from NSName to NSNode. This
     * map is examined whenever a call is made to getNode(NSName) so
     * that the nodes are never fully instantiated more than once.
     */

    Hashtable nodes = new Hashtable(513);

    /**
     * This will be a map of loaded packages.
     */
    Hashtable packages = new Hashtable(11);

    /**
     * This will be a map of loaded registries.
     */
    Hashtable registries = new Hashtable(11);

    // names of the server services used by this namespace.
    final NSName svcGetNode = NSName.create("wm.server.ns:getNode");
    final NSName svcGetNodes = NSName.create("wm.server.ns:getNodes");
    final NSName svcGetNodeList = NSName.create("wm.server.ns:getNodeList");
    final NSName svcGetRegistry = NSName.create("wm.server.schema:getRegistry");

    final String REGISTRY = "registry";

    // nodes that are never evicted from the cache
    private static final String [] nsNamesOfPersistentNSNodes = {
	"pub.schema.w3c.april_2000:structures",
	"pub.schema.w3c.april_2000:datatypes",
	"pub.schema.w3c.sep_2000:structures",
	"pub.schema.w3c.sep_2000:datatypes",
	"pub.schema.w3c.oct_2000:structures",
	"pub.schema.w3c.oct_2000:datatypes",
	"pub.schema.w3c:xml",
	"pub.schema.w3c:structures",
	"pub.schema.w3c:datatypes"
    };
    /**
     * Shared by all instances and filled once, by the first constructor. Names in it never enter
     * gCacheStack.
     */
    private static HashSet persistentNodes;

    private static final int DEFAULT_CACHE_SIZE = 100;
    /**
     * Limits gCacheStack only. Interface and persistent nodes stay in nodes without counting
     * against it.
     */
    int gCacheSize = DEFAULT_CACHE_SIZE;

    /**
     * The most recently used node is at index 0 and the oldest at the end. touchNode keeps each
     * node here at most once.
     */
    Vector gCacheStack = new Vector();

    /*
	This is where a link between a cached NSNode and its
	listeners is stored.  The key is the NSNode and the value is a vector 
	of listeners.

	NSNode --> vector of CachedNSNodeListeners

	If any listeners want to prevent an NSNode from being flushed, they
	return false from isOKToReplaceNode().
    */
    Hashtable gNSNodesAndListeners = new Hashtable();


    public NSQuery(Context ctx) {
	this.context = new ContextWrapper(ctx);
	initPersistentNodes();
    }

    public NSQuery(WmConnection ctx) {
	this.context = new ContextWrapper(ctx);
	initPersistentNodes();
    }

    // add the node to this NS's cache, evicting the least-recently-used
    // nodes if needed to remain within the limit on the size of the cache
    // the cache is stored in a stack, with the most-recently-used at
    // position 0, and items moving up to the right as more recent ones
    // arrive, until they are flushed out on the right end of the stack.
    // we don't need to worry about keeping track of the timestamp -- it's
    // implicit in the item's position.
    public void cacheNode(NSName name, NSNode node) {
	if(Debug.getLevel() >= 7) {
	    System.out.println("cacheNode: " + name);
	    System.out.println("cacheLimit: " + gCacheSize);
	    System.out.println("cacheSize: " + gCacheStack.size());
	    printCache();
	}

	this.nodes.put(name, node);
	node.register();
	touchNode(node);

	// Eviction runs only once the stack exceeds the limit. With a limit of 100 and 103 entries, up
	// to 3 nodes are stubbed, starting from the oldest.
	if(gCacheStack.size() > gCacheSize) {
	    // we need to nuke some of the nodes.  try to remove as many as
		// possible.
	    int numExtraNodes = gCacheStack.size() - gCacheSize;
	    int numExtraNodesUncached = 0;

	    // Walks from the oldest end so that removing index i does not shift the entries still to
	    // visit. It stops at index 1, so the node just touched at index 0 is never evicted. Vetoed
	    // nodes are skipped, so the stack can stay above the limit.
	    for(int i = gCacheStack.size() - 1; numExtraNodesUncached < numExtraNodes && i >= 1; i--) {
		boolean nodeUncached = stubNodeAt(i);

		if(nodeUncached)
		    numExtraNodesUncached++;
	    }
	}

	if(Debug.getLevel() >= 7) {
	    printCache();
	}
    }


    public void clearCache() {
	this.nodes.clear();
	this.packages.clear();
	// A fresh root replaces the old one. The registries table and the static persistent-name set
	// are not cleared.
	this.root = ClientInterface.create(this,null);

	gCacheStack.removeAllElements();

	// now toss everything else -- take out the listeners and the
	// actual nodes.
	gNSNodesAndListeners.clear();

	// lastly, we call the garbage collection.
	System.gc();
    }

    public void clearPackageCache() {
    	this.packages.clear();
    }

    public void copyNode(NSNode oldNSNode, NSPackage newNSPackage, NSName newNSName) {
	copyNode(oldNSNode, newNSPackage, newNSName, false);
    }

    public IData copyNode(NSNode oldNSNode,
			  NSPackage newNSPackage, NSName newNSName,
			  boolean shouldCascade) {

	Object[][] fields = {
	    { "source", oldNSNode.getNSName() },
	    { "targetpkg", newNSPackage.getName() },
	    { "target", newNSName }
	};

	IData input = IDataFactory.create(fields);

	if(ClientRecord.isPublishableRecord(oldNSNode)) {
	    // the cascade flag is only sent for publishable documents.
	    IDataCursor cursor = input.getCursor();
	    cursor.last();
	    cursor.insertAfter("isCascaded", new Boolean(shouldCascade));
	    cursor.destroy();
	}

	return context.invoke("wm.server.ns:copyNode", null, input);
    }

    public NSInterface createInterface(NSPackage pkg, NSName name) {
	return ClientInterface.create(this, pkg, name);
    }

    public NSNode createNSNode(Values nodeValues, NSPackage nsPackage, Values out) {
	String nodeType = nodeValues.getString("node_type");
	NSType type = null;

	// node_type must be present, since a missing value fails here. Services take their type from
	// svc_type and svc_subtype instead.
	if(nodeType.equals("service")) {
	    String serviceType = nodeValues.getString("svc_type");
	    String serviceSubType = nodeValues.getString("svc_subtype");

	    type = NSServiceType.create(serviceType, serviceSubType);
	} else {
	    type = NSType.create(nodeType);
	}

	Integer lockStatusInteger = null;

	// Lock state is carried over only when the server output is passed. serverGetNodes passes
	// null, so its nodes keep their default lock state.
	if(out != null) {
	    lockStatusInteger = (Integer)out.get("LOCK_STATUS");
	}

	    NSName.create(nodeValues.getString("node_nsName"));
	    NSNode node = null;

		node = NSNodeFactory.getInstance().create(type, this, nodeValues, context);

	    // Only interface nodes get the package assigned here.
	    if(node instanceof NSInterface && nsPackage != null) {
		// set the package, if necessary
		node.setPackage(nsPackage);
	    }

	    if(lockStatusInteger != null) {
		// transfer the lock state
		int lockType = lockStatusInteger.intValue();
	        node.gLockState = lockType;
	    }

	    return node;
    }

    public NSPackage createPackage(String name) {
        // should never be called
        return null;
    }

    /**
     * Returns null for service types other than flow, Java and spec.
     */
    public NSService createService(NSPackage pkg, NSName name, NSServiceType stype) {
	if(stype.isFlowService()) {
	    return ClientFlowService.create(this, pkg, name, context);
	} else if(stype.isJavaService() || stype.isSpecService()) {
	    return ClientService.create(this, pkg, name, stype, context);
	}

	return null;
    }

    /**
     * The trigger is built locally only. Nothing is sent to the server and it is not cached.
     */
    public NSTrigger createTrigger(NSPackage pkg, NSName name) throws ServiceException {
        // make a new blank trigger so that a user can start
        // building it freely

	// create an IData for this one
	IData data = IDataFactory.create();

	// create the cursor
	IDataCursor cursor = data.getCursor();

	// put in the new data....
	cursor.insertAfter("node_nsName", name);
	cursor.insertAfter("node_pkg", pkg);
	cursor.insertAfter("node_type", NSTrigger.TYPE);

	cursor.destroy();

	return ClientTrigger.create(this, data);
    }

    public void deleteNode(NSNode node) {
	deleteNode(node, false);
    }

    public void deleteNode(NSNode node, boolean shouldCascade) {
	NSName name = node.getNSName();

	Object[][] fields = {
	    { "node_nsName", name },
	    { "node_pkg", node.getPackage().getName() }
	};

	IData input = IDataFactory.create(fields);

	if(ClientRecord.isPublishableRecord(node)) {
	    // the cascade flag is only sent for publishable documents.
	    IDataCursor cursor = input.getCursor();
	    cursor.last();
	    cursor.insertAfter("isCascaded", new Boolean(shouldCascade));
	    cursor.destroy();
	}

	context.invoke("wm.server.ns:deleteNode", null, input);
	// The name is dropped from the cache only after the server call returns, and the node is also
	// unregistered.
	uncacheAndUnregisterNode(name, node);
    }

    public void deletePackage(NSPackage pkg) {

    }

    public byte[] exportNode(NSNode node) {
	NSName name = node.getNSName();

        Object[][] fields = {
            { "nodename", name },
            { "pkgname", node.getPackage().getName() }
        };

	IData out = context.invoke("wm.server.ns:exportNode", null, new Values(fields).getIData());

	Values values = Values.use(out);
	return (byte[]) values.get("zipdata");
    }

    public byte[] exportPackage(NSPackage nsPackage) {
	String name = nsPackage.getName();

        Object[][] fields = {
            { "pkgname", name }
        };

	IData out = context.invoke("wm.server.ns:exportPackage", null, new Values(fields).getIData());

	Values values = Values.use(out);
	return (byte[]) values.get("zipdata");
    }

    public NSNode findNodeInCache(NSName name) {
	// Returns null on a cache miss without calling the server.
	return(NSNode)this.nodes.get(name);
    }

    public NSPackage[] getAllPackages() {
	NSPackage[] pkgs = serverGetPackages();
        return (NSPackage[]) QuickSort.sort(pkgs);
    }

    public NSRegistry[] getAllRegistries() {
	NSRegistry[] registries = serverGetRegistries();
        return (NSRegistry[]) QuickSort.sort(registries);
    }

    public int getCacheSize() {
       return gCacheSize;
    }


    public String getIntName(NSName parent) {
	if(parent == null) return null;

	return parent.getInterfaceName().toString();
    }


    /**
     * A null name means the root interface. A cache miss is fetched from the server and may still
     * return null.
     */
    public NSNode getNode(NSName name) {
	if(name == null) {
	    return root;
	}

	NSNode found = (NSNode)nodes.get(name);

	if(found == null) {
	    if(name.isInterface()) {
		String sn = name.getInterfaceName().toString();
		int idx = sn.lastIndexOf(".");
		if(idx < 0) {
		    found = this.serverGetNode( name );
		} else {
		    found = this.serverGetNode(name);
		}
	    } else {
		found = this.serverGetNode(name);
	    }
	}

	return found;
    }



    public NSNode[] getNodeStubs(NSInterface ifc, NSPackage pkg, NSType[] filter) {
	NSNode[] node = this.serverGetNodeStubs(ifc.getNSName(), pkg, filter);

	// sort the nodes
	return (NSNode[]) QuickSort.sort(node);
    }


    public NSNode[] getNodes(NSInterface ifc, NSPackage pkg, NSType[] filter) {
	NSNode[] node = this.serverGetNodes(ifc.getNSName(), pkg, filter);

	// sort the nodes
	return(NSNode[])QuickSort.sort(node);
    }

    public NSPackage getPackage(String name) {
	if(name == null) return null;

	// The table is loaded only while empty, so a package added on the server later is not seen
	// until clearPackageCache or clearCache runs.
	if(packages.size() == 0) {
	    // the user wants a package, but the table has not yet been
		// loaded.
	    getAllPackages();
	}

	// now return it, if it exists....
	return (NSPackage)packages.get(name);
    }

    public NSInterface getRootNode() {
	return this.root;
    }

    /**
     * Runs on every construction but fills the set only the first time.
     */
    private static void initPersistentNodes() {	
	if(NSQuery.persistentNodes != null)  {
	    return;
	}
    	
	NSQuery.persistentNodes = new HashSet();

	for(int i = 0; i < nsNamesOfPersistentNSNodes.length; i++) {
	    String nsNameString =  nsNamesOfPersistentNSNodes[i];
			
	    NSName nsName = NSName.create(nsNameString);
			
	    NSQuery.persistentNodes.add(nsName);
	}
    }

    private Values invoke1(NSName svc, String name, Object val) {
	return context.invoke(svc, name, val);
    }

    Values[] invoke2(NSName svc, String name, Object val, String outName) {
	Values out = context.invoke(svc, name, val);
	return (Values[]) out.get(outName);
    }

    Values[] invoke3(NSName svc, Values in, String outName) {
	Values out = context.invoke(svc, in);
	return (Values[]) out.get(outName);
    }

    public IData makeNode(NSNode node) {
	Values in = node.getValues();
	// The lock request is written into the node's own Values. The node is cached only after the
	// server call returns.
	in.put("LOCK_REQUIRED", "true"); 
	Values out = Values.use(context.invoke("wm.server.ns:makeNode", null, in.getIData()));

	cacheNode(node.getNSName(), node);

	return out;
    }

    public void moveNode(NSNode oldNSNode, NSPackage newNSPackage, NSName newNSName, boolean preserveLockState) {
        NSName oldNSName = oldNSNode.getNSName();

        Object[][] fields = {
            { "source", oldNSName},
            { "targetpkg", newNSPackage.getName() },
            { "target", newNSName },
            { "preserveLockState", String.valueOf(preserveLockState) }
        };

        IData in = new Values(fields).getIData();
        Values.use(context.invoke("wm.server.ns:moveNode", null, in));

        // Only the old name is dropped. The node under its new name is fetched on its next
        // getNode.
        uncacheAndUnregisterNode(oldNSName, oldNSNode);
    }

    public boolean nodeExists(NSName name) {
        Object[][] fields = {{ "service", name}};
        IData in = new Values(fields).getIData();
        Values out = Values.use(context.invoke("wm.server.ns:nodeExists", null, in));

        String status = out.getString("status");
        // Any status other than the string "true", including a missing one, means false.
        if (status != null && status.equals("true")) {
            return true;
        } else {
            return false;
        }
    }

    private void printCache() {
	System.out.println("<cache>");

	for(int i = 0; i < gCacheStack.size(); i++) {
	    NSNode node = (NSNode) gCacheStack.elementAt(i);
	    System.out.println("cache[" + i + "]: " + node.getNSName());
	}

	System.out.println("</cache>");
    }

    public void putNode(NSNode node) {
	putNode(node, false);
    }

    public void putNode(NSNode node, boolean unlock) {
	// make sure that this node also gets put into the cache.
	uncacheAndUnregisterNode(node.getNSName(), node);

	Values in = node.getValues();

	if (unlock) {
	  in.put("UNLOCK_REQUIRED", "true");
	}

	Values.use(context.invoke("wm.server.ns:putNode", null, in.getIData()));
	cacheNode(node.getNSName(), node);
    }

    public NSNode refreshNode(NSNode node) {
	// null the value from the table so that we can reread it
	NSName nsName = node.getNSName();

	// Removing the name makes getNode bypass the cache and fetch a new node from the server.
	uncacheAndUnregisterNode(nsName, node);
	return this.getNode(nsName);
    }

    public void refreshSchemaRegistry()
    {
	IData result = this.context.invoke(svcGetRegistry.getFullName(), 
					   null, IDataFactory.create(0));
	IDataCursor cr = result.getCursor();
	  
	// The global SchemaRegistry is replaced only when the output has a non-null registry entry.
	if(cr.first(REGISTRY))
	  {
	    IData data = (IData)cr.getValue();
	    if(data != null)
	      {
		SchemaRegistry.setIData(data);
	      }
	  }	   	
    }

    public void registerNSNodeListener(Object listener, NSNode node) {
	if(node instanceof NSInterface) {
	    // the client will not take interface nodes out of the cache
	    return;
	}

	Object existingListeners = gNSNodesAndListeners.get(node);

	// Listeners are keyed by the node object, and the same listener is stored only once per node.
	if(existingListeners == null) {
	    Vector newVector = new Vector();
	    newVector.addElement(listener);
	    gNSNodesAndListeners.put(node, newVector);
	} else if(existingListeners instanceof Vector) {
	    Vector existingVector = (Vector) existingListeners;

	    if(!existingVector.contains(listener))
		existingVector.addElement(listener);
	}
    }

    public boolean registerRecord(NSRecord record) throws NSException {
	return false;
    }

    public boolean registerSchema(NSSchema schema) throws NSException {
	return false;

    }

    public NSNode serverGetNode(NSName nsName) {
	NSNode existingNode = findNodeInCache(nsName);
	// The cache is consulted first, so an existing instance is returned without a server call.
	if (existingNode != null) return existingNode;

	NSNode node = null;
        try {
            Values out = invoke1(svcGetNode, "name", nsName.toString());
            Values nodeValues = (Values)out.get("node");

            // nodeValues can be null or empty when no node is returned
            if (nodeValues == null || nodeValues.isEmpty()) return null;

	    // out is passed so the node picks up LOCK_STATUS.
	    node = createNSNode(nodeValues, null, out);
	    cacheNode(nsName, node);

        } catch (NSRuntimeException e) {
            // A NSRuntimeException is reported as null, the same as an absent node.
            return null;
        }

        return node;
    }

    public NSNode[] serverGetNodeStubs(NSName parent, NSPackage pkg, NSType[] filter)
    {
	Values in = new Values();
	// A null parent sends a null interface name.
	in.put("interface", getIntName(parent));

	if(pkg != null) {
	    String pkgName = pkg.getName();
	    // An empty package name is treated like no package.
	    if(pkgName != null && pkgName.length() > 0) {
		in.put("package", pkgName);
	    }
	}

	if(filter != null) {
	    in.put("filter", filter);
	}

	// invoke the special method. Method name is wm.server.ns:getNodeList 
	Values[] node = invoke3(svcGetNodeList, in, "nodeList");

	// Returns null when the server sends no list. An empty list gives an empty array.
	if(node == null) return null;

	// we need to have a parent to get the children....
	NSInterface parentInterface = (NSInterface)getNode(parent);

	// Stubs are built fresh on each call and never put in the cache.
	NSNode[] ret = new NSNode[node.length];

	for(int i = 0; i < node.length; i++) {
	    Values nodeValues = node[i];
	    NSName name = NSName.create(nodeValues.getString("node_nsName"));

	    NSType type = NSType.create(nodeValues.getString("node_type"));
	    NSNodeStub stub;

	    if(type.equals(NSService.TYPE)) {
             NSServiceType svcType = NSServiceType.create(nodeValues);
             stub = new NSNodeStub(pkg, name, type, svcType);
	    } else if(type.equals(NSRecord.TYPE)) {
		// A record stub counts as publishable only if eventDescription is present. A missing
		// NotificationDocument flag reads as false.
		stub = new NSRecordStub(pkg, name, type);
		Object edValue = nodeValues.get("eventDescription");

		EventDescription ed =
		    (edValue != null) ?
		    EventDescription.create((Values)edValue) : null;
		((NSRecordStub)stub).setEventDescription(ed);

		Boolean notificationFlag = (Boolean)nodeValues.get("NotificationDocument");
		((NSRecordStub)stub).setNotificationRecordFlag(notificationFlag);
	    } else if(type.equals(NSTrigger.TYPE)) {
		// trigger stubs keep the full node values
		stub = new NSTriggerStub(pkg, name, type, nodeValues);
	    } else {
		stub = new NSNodeStub(pkg, name, type);
	    }

            Integer lockStatusInteger = (Integer)nodeValues.get("LOCK_STATUS");
            if (lockStatusInteger != null) {
                // transfer the lock info
                int lockType = lockStatusInteger.intValue();
                stub.gLockState = lockType;
            }

            ret[i] = stub;
	}

	return ret;
    }

    public NSNode[] serverGetNodes(NSName parent, NSPackage pkg, NSType[] filter)
    {
	Values in = new Values();
	in.put("interface", getIntName(parent));

	if(pkg != null) {
	    String pkgName = pkg.getName();
	    if(pkgName != null && pkgName.length() > 0) {
		in.put("package", pkgName);
	    }
	}

	if(filter != null) {
	    in.put("filter", filter);
	}

	Values[] node = invoke3(svcGetNodes, in, "nodes");

	if(node == null) return null;

	// we need to have a parent to get the children....
	ClientInterface parentInterface = (ClientInterface)getNode(parent);
	NSNode[] ret = new NSNode[node.length];

	for(int i = 0; i < node.length; i++) {
	    Values nodeValues = node[i];

	    // reuse a cached node if there is one, else create and cache it.
	    NSName nm = NSName.create(nodeValues.getString("node_nsName"));

	    // Reusing the cached instance keeps at most one NSNode per NSName.
	    ret[i] = findNodeInCache(nm);

	    if(ret[i] == null) {
		ret[i] = this.createNSNode(nodeValues, pkg, null);

		if(ret[i] != null) {
		    cacheNode(nm, ret[i]);
		}
	    }

		// put this node into the parent interface...
		parentInterface.insertNode(ret[i]);
	}

	return ret;
    }

    public Package[]	serverGetPackages() {
	Values out = Values.use(context.invoke("wm.server.ns:getEnabledPackages", null, null));
	Values[] pkgV = (Values[]) out.get("packages");
	Package[] pkg = new Package[pkgV.length];

	for(int i = 0; i < pkg.length; i++) {
	    String pkgName = pkgV[i].getString("pkg_name");
	    // Existing Package objects are reused by pkg_name, so callers keep the same instance
	    // across reloads. Packages no longer enabled stay in the table.
	    Object pkgTmp = packages.get(pkgName);

	    if (pkgTmp == null) {
		pkg[i] = new Package(this, pkgV[i]);
		this.packages.put(pkg[i].getName(), pkg[i]);
	    }

	    else pkg[i] = (Package) pkgTmp;
	}

	return pkg;
    }

    public NSRegistry[]	serverGetRegistries() {
	return null;
    }

    public void setCacheSize(int newSize) {
	this.gCacheSize = newSize;

	int currentCacheSize = gCacheStack.size();

	// Shrinking evicts at once from the oldest end, never index 0, and stops when the stack fits.
	// Vetoed nodes stay, so the stack may remain above the new size. Growing evicts nothing.
	if(currentCacheSize > gCacheSize) {
	    // we need to remove some from the cache manually.
	    for(int i = currentCacheSize - 1; i > 0 && gCacheStack.size() > newSize; i--) {
		stubNodeAt(i);
	    }
	}
    }

    public void setContext(WmConnection ctx) {
	context.setContext(ctx);
    }

    public boolean stubNode(NSNode node) {
	Object object = gNSNodesAndListeners.get(node);
	NSName name = node.getNSName();

	// With no listeners there is nothing to notify. The node is dropped from the name map and
	// reported as evicted.
	if(object == null) {
	    uncacheNode(name);

	    if(Debug.getLevel() >= 7) {
		System.out.println("no listeners, removing " + name + " from cache anyways.");
	    }

	    return true;
	}

	if(!(object instanceof Vector)) {
	    // no further work to be done.
	    return false;
	}

	// build a stub to hand to the listeners in place of the node.
	NSPackage nsPackage = node.getPackage();
	NSType type = node.getNodeTypeObj();
	NSNodeStub stub = null;

	// Service stubs carry the service type. The cast assumes every service-typed node is an
	// NSService.
	if(!type.equals(NSService.TYPE)) {
	    stub = new NSNodeStub(nsPackage, name, type);
	} else {
	    NSService service = (NSService) node;
	    stub = new NSNodeStub(nsPackage, name, type, service.getServiceType());
	}

	Vector listenerList = (Vector) object;

	// tell every listener to replace the node with the stub,
	// unless one of them vetoes it.
	Enumeration iterator = listenerList.elements();

	while(iterator.hasMoreElements()) {
	    CachedNSNodeListener listener = (CachedNSNodeListener) iterator.nextElement();

	    // A veto stops the loop before any listener has received the stub, and the node stays
	    // cached.
	    if(!listener.isOKToReplaceNode()) {
		// we're forbidden to get rid of this node
		if(Debug.getLevel() >= 7) {
		    System.out.println("listener vetoed stub of " + name);
		}

		return false;
	    }
	}

	iterator = listenerList.elements();

	while(iterator.hasMoreElements()) {
	    CachedNSNodeListener listener = (CachedNSNodeListener) iterator.nextElement();
	    listener.replaceNode(stub);
	}

	// now we can simply remove this node from the list of cached nodes.
	uncacheNode(name);
	// Removing the entry means a later stubNode on the same node sees no listeners.
	gNSNodesAndListeners.remove(node);

	if(Debug.getLevel() >= 7) {
	    System.out.println("node successfully stubbed: " + name);
	}

	return true;
    }

    /**
     * this operation attempts to stub the node at the
     * specified position of the cache stack.  returns
     * false on failure ONLY.
     */
    private boolean stubNodeAt(int i) {
	Object nodeToStub = gCacheStack.elementAt(i);
	// Non-node entries and vetoes both return false. Only a successful stub removes the entry from
	// the stack.
	if (!(nodeToStub instanceof NSNode)) return false;
	NSNode nsNode = (NSNode) nodeToStub;
	nsNode.getNSName();
	
	boolean nodeUncached = stubNode(nsNode);

	if(nodeUncached) {
	    // removeElement drops the first match, which is the only one because touchNode keeps
	    // entries unique.
	    gCacheStack.removeElement(nodeToStub);
	}

	return nodeUncached;
    }

    public void sweepCache() {
	// this method will try to stub every node in the cache.
	int size = gCacheStack.size();
	// Unlike eviction in cacheNode, this also covers index 0.
	for(int i = size - 1; i >= 0; i--) {
	    stubNodeAt(i);
	}

	System.gc();
    }

    public void sweepCache(String packageName) {
	// this method will try to stub the cached nodes of the specified package.
	int size = gCacheStack.size();
	String currentPackageName = null;
	NSPackage currentPackage = null;

	for(int i = size - 1; i >= 0; i--) {
	    currentPackage = ((NSNode) gCacheStack.elementAt(i)).getPackage();
	    // Nodes without a package are never swept here.
	    if(currentPackage != null) {
		currentPackageName = currentPackage.getName();
		if(currentPackageName.equals(packageName)) {
		    stubNodeAt(i);
		}
	    }
	}
	System.gc();
    }

    public void touchNode(NSNode node) {
	if(node instanceof NSInterface) {
	    // the client will not take interface nodes out of the cache
	    return;
	}

	NSName nodeName = node.getNSName();

	if (persistentNodes.contains(nodeName)) {
	    // do not stub persistent nodes ever
	    return;
	}

	if(gCacheStack.contains(node)) {
	    // move this node to the front of the cache
	    gCacheStack.removeElement(node);
	}

	// Interface and persistent nodes return early above, so they never enter the stack and are
	// never evicted.
	gCacheStack.insertElementAt(node, 0);
    }

    public void uncacheAndUnregisterNode(NSName anNSName, NSNode anNSNode) {
	uncacheNode(anNSName);
	anNSNode.unregister();
    }

    public void uncacheNode(NSName name) {
	// Only the name map is updated. The stack and the listener table keep their entries.
	this.nodes.remove(name);
    }

    public void unregisterNSNodeListener(Object listener, NSNode node) {
	Object existingListeners = gNSNodesAndListeners.get(node);

	if (existingListeners == null) {
	    return;
	}

	if (existingListeners instanceof Vector) {
	    Vector existingVector = (Vector) existingListeners;

	    existingVector.removeElement(listener);

	    // Removing the last listener drops the entry, so stubNode then evicts the node without
	    // asking.
	    if(existingVector.isEmpty()) {
		gNSNodesAndListeners.remove(node);
	    }
	}
    }


    /**
     * Created only by serverGetPackages and shared through the packages table.
     */
    static class Package extends NSPackage {

        // get a reference to outer class

        private final NSQuery outer;

        // package private constructors

        Package(NSQuery outer, Values values) {
            super(values);
            this.outer = outer;
        }
    }


    static class NRegistry extends NSRegistry {

        // get a reference to outer class

        private final NSQuery outer;

        // package private constructors

        NRegistry(NSQuery outer, Values values) {
            super(values);
            this.outer = outer;
        }

    }

}
