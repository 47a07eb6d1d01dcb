/*
 * Browses a server namespace through the Query of a client Context. A StandInServer with the
 * sample namespace runs for the whole class, and each test gets a newly connected Context and its
 * Query, disconnected afterwards. Tests list packages, folders and nodes filtered by package and
 * node type, fetch full nodes and stubs, and check the node cache: with a cache size of one,
 * loading another node evicts the cached one, turning it into a stub only when every listener
 * registered for it agrees.
 */
package com.wm.app.b2b.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.wm.app.b2b.client.ns.NSNodeStub;
import com.wm.app.b2b.server.StandInServer;
import com.wm.lang.ns.InMemoryNamespace;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSType;

import java.util.Vector;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class QueryTest {
  static StandInServer server;
  Context context;
  Query query;

  @BeforeClass
  public static void start() throws Exception {
    server = new StandInServer(StandInServer.sampleNamespace());
    server.start(0, -1);
  }

  @AfterClass
  public static void stop() {
    server.stop();
  }

  @Before
  public void connect() throws Exception {
    context = new Context();
    context.connect("127.0.0.1:" + server.getPort(), "Administrator", "manage");
    query = context.getQuery();
  }

  @After
  public void disconnect() {
    context.disconnect();
  }

  /**
   * Names keep the order the query returned, so assertArrayEquals checks that order too.
   */
  static String[] names(NSNode[] nodes) {
    String[] s = new String[nodes.length];
    for (int i = 0; i < nodes.length; i++)
      s[i] = nodes[i].getNSName().getFullName();
    return s;
  }

  @Test
  public void listsPackagesInterfacesAndNodes() throws Exception {
    // A context hands out the same Query on every call, and getPackage returns the same object as
    // the package list.
    assertSame(query, context.getQuery());
    assertEquals("Sample", query.getAllPackages()[0].getName());
    assertSame(query.getAllPackages()[0], query.getPackage("Sample"));
    // Null package and type filters list everything; the root holds only the sample folder.
    assertArrayEquals(new String[] { "sample" }, names(query.getNodes(query.getRootNode(), null, null)));
    NSInterface sample = (NSInterface) query.getNode(NSName.create("sample"));
    assertArrayEquals(new String[] { "sample.doc", "sample.docs", "sample.flow", "sample.math", "sample.text", "sample.util" },
        names(query.getNodes(sample, null, null)));
    assertArrayEquals(new String[] { "sample" }, names(query.getNodes(query.getPackage("Sample"))));
    // Filtering by the Sample package gives the same list as no filter, since all these folders
    // belong to it.
    assertArrayEquals(names(query.getNodes(sample, null, null)), names(query.getNodes(sample, query.getPackage("Sample"), null)));
    NSInterface math = (NSInterface) query.getNode(NSName.create("sample.math"));
    assertArrayEquals(new String[] { "sample.math:addInts" }, names(query.getNodes(math, query.getPackage("Sample"), new NSType[] { NSService.TYPE })));
    // math holds only a service, so a record type filter leaves nothing.
    assertEquals(0, query.getNodes(math, null, new NSType[] { NSRecord.TYPE }).length);

    // Stubs still report their kind: the service stub gives its service type and a record comes
    // back as an NSRecordStub.
    NSNode stub = query.getNodeStubs(math, null, null)[0];
    assertTrue(((NSNodeStub) stub).getServiceType().isJavaService());
    NSNode recStub = query.getNodeStubs((NSInterface) query.getNode(NSName.create("sample.docs")), null, null)[0];
    assertEquals("NSRecordStub", recStub.getClass().getSimpleName());

    NSRecord order = (NSRecord) query.getNode(NSName.create("sample.docs:order"));
    assertEquals("Sample", order.getPackage().getName());
    assertEquals("qty", order.getFieldNodes()[1].getName());
    assertEquals(NSField.FIELD_STRING, order.getFieldNodes()[1].getType());
    assertTrue(query.nodeExists(NSName.create("sample.docs:order")));
    assertFalse(query.nodeExists(NSName.create("sample.docs:invoice")));
    // A missing node gives false from nodeExists and null from getNode rather than an exception.
    assertNull(query.getNode(NSName.create("sample.docs:invoice")));
  }

  @Test
  public void packageListsOnlyItsOwnFolders() throws Exception {
    InMemoryNamespace ns = StandInServer.sampleNamespace();
    // A service in a new package Other and an empty package Empty are added before a second server
    // is built on the namespace.
    ns.putService("other.util:echo", null).setPackage(ns.createPackage("Other"));
    ns.createPackage("Empty");
    StandInServer two = new StandInServer(ns);
    two.start(0, -1);
    Context c = new Context();
    try {
      c.connect("127.0.0.1:" + two.getPort(), "Administrator", "manage");
      Query q = c.getQuery();
      assertArrayEquals(new String[] { "sample" }, names(q.getNodes(q.getPackage("Sample"))));
      assertArrayEquals(new String[] { "other" }, names(q.getNodes(q.getPackage("Other"))));
      NSInterface util = (NSInterface) q.getNode(NSName.create("other.util"));
      assertArrayEquals(new String[] { "other.util:echo" }, names(q.getNodes(util, q.getPackage("Other"), null)));
      // A package owning no folders lists an empty array.
      assertEquals(0, q.getNodes(q.getPackage("Empty")).length);
    } finally {
      c.disconnect();
      two.stop();
    }
  }

  @Test
  public void nodeCacheStubsOldNodesUnlessAListenerVetoes() throws Exception {
    // A one-element array lets the anonymous listener read a value the test changes later.
    final boolean[] allow = { false };
    final Vector replaced = new Vector();
    // With room for one node, loading any other node pushes out the cached one.
    query.setCacheSize(1);
    NSNode add = query.getNode(NSName.create("sample.math:addInts"));
    // A second lookup returns the cached object itself.
    assertSame(add, query.getNode(NSName.create("sample.math:addInts")));
    query.registerNSNodeListener(new CachedNSNodeListener() {
      public void replaceNode(NSNode node) {
        replaced.addElement(node);
      }

      public boolean isOKToReplaceNode() {
        return allow[0];
      }
    }, add);
    // Loading reverse would evict addInts, but the listener vetoes, so nothing is replaced and
    // addInts stays cached.
    query.getNode(NSName.create("sample.text:reverse"));
    assertTrue(replaced.isEmpty());
    assertSame(add, query.getNode(NSName.create("sample.math:addInts")));

    allow[0] = true;
    // Once allowed, loading fail evicts addInts and the listener receives an NSNodeStub with its
    // name and service type.
    query.getNode(NSName.create("sample.util:fail"));
    assertEquals(1, replaced.size());
    NSNodeStub stub = (NSNodeStub) replaced.elementAt(0);
    assertEquals(add.getNSName(), stub.getNSName());
    assertTrue(stub.getServiceType().isJavaService());
    // The next lookup loads a new node object under the same name.
    NSNode reloaded = query.getNode(NSName.create("sample.math:addInts"));
    assertNotSame(add, reloaded);
    assertEquals(add.getNSName(), reloaded.getNSName());
  }

  @Test
  public void aLaterVetoKeepsTheNodeForEveryListener() throws Exception {
    final Vector replaced = new Vector();
    query.setCacheSize(1);
    NSNode add = query.getNode(NSName.create("sample.math:addInts"));
    // Two listeners watch the same node, the first allowing and the second vetoing; one veto keeps
    // the node and neither listener is told of a replacement.
    for (final boolean allow : new boolean[] { true, false })
      query.registerNSNodeListener(new CachedNSNodeListener() {
        public void replaceNode(NSNode node) {
          replaced.addElement(node);
        }

        public boolean isOKToReplaceNode() {
          return allow;
        }
      }, add);
    query.getNode(NSName.create("sample.text:reverse"));
    assertTrue(replaced.isEmpty());
    assertSame(add, query.getNode(NSName.create("sample.math:addInts")));
  }
}
