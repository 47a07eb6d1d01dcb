/*
 * Exercises map steps in two ways: inside a flow run by FlowState, and directly through
 * FlowMap.invoke after init. The steps are copy, set, delete and a transformer with its own input
 * and output maps. Copies read the pipeline as it stood when the map began, while their results go
 * into the live pipeline. MapValidator checks proposed links against those already in the map, and
 * init on a map built from a stored "nodes" array removes links that fail validation. The small
 * helpers build the Values each step constructor expects.
 */
package com.wm.lang.flow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.InMemoryNamespace;
import com.wm.util.Values;

import org.junit.Test;

public class FlowMapTest {

  static Values v(Object[][] o) {
    return new Values(o);
  }

  static FlowMap map(String mode) {
    return new FlowMap(v(new Object[][] { { "type", "MAP" }, { "mode", mode } }));
  }

  /**
   * Paths join nested segments with "/", so a target like "/person;2;0/first;1;0" names a field
   * inside a document.
   */
  static FlowMapCopy copy(String from, String to) {
    return new FlowMapCopy(v(new Object[][] { { "type", "MAPCOPY" }, { "from", from }, { "to", to } }));
  }

  static FlowMapDelete drop(String field) {
    return new FlowMapDelete(v(new Object[][] { { "type", "MAPDELETE" }, { "field", field } }));
  }

  @Test
  public void copySetDropAndTransformerInAFlow() {
    InMemoryNamespace ns = new InMemoryNamespace();
    // The service upper-cases "in" into "u", giving the transformer something to map back out.
    ns.putService("t:upper", new InMemoryNamespace.Code() {
      public IData invoke(IData p) {
        IDataCursor c = p.getCursor();
        IDataUtil.put(c, "u", IDataUtil.getString(c, "in").toUpperCase());
        c.destroy();
        return p;
      }
    });
    FlowMap map = map("STANDALONE");
    map.addNode(copy("/name;1;0", "/person;2;0/first;1;0"));
    // Copying the two-element string list under "people" creates one document per element, each
    // with "tag" set.
    map.addNode(copy("/list;1;1", "/people;2;1/tag;1;0"));
    FlowMapSet set = new FlowMapSet(v(new Object[][] { { "type", "MAPSET" }, { "field", "/greeting;1;0" } }));
    // "%name%" is filled from the pipeline when the set runs, giving "hi ann".
    set.setInput("hi %name%");
    map.addNode(set);
    // Deleting "name" removes it from the result, yet the transformer added after it still sees
    // "ann", because map steps read the pipeline as it was before the map.
    map.addNode(drop("/name;1;0"));
    // The input map copies "name" to "in", t:upper writes "u", and the output map copies "u" to
    // "upper".
    FlowMapInvoke transformer = new FlowMapInvoke(v(new Object[][] { { "type", "MAPINVOKE" }, { "service", "t:upper" } }));
    FlowMap in = map("INVOKEINPUT");
    in.addNode(copy("/name;1;0", "/in;1;0"));
    FlowMap out = map("INVOKEOUTPUT");
    out.addNode(copy("/u;1;0", "/upper;1;0"));
    transformer.setInputMap(in);
    transformer.setOutputMap(out);
    map.addNode(transformer);
    FlowRoot root = new FlowRoot(v(new Object[][] { { "type", "ROOT" } }));
    root.addNode(map);

    FlowState state = new FlowState(root, ns,
        IDataFactory.create(new Object[][] { { "name", "ann" }, { "list", new String[] { "p", "q" } } }));
    state.invoke();
    assertNull(state.getError());
    IDataCursor c = state.getPipeline().getCursor();
    assertFalse(c.first("name"));
    assertEquals("ann", IDataUtil.getString(IDataUtil.getIData(c, "person").getCursor(), "first"));
    IData[] people = IDataUtil.getIDataArray(c, "people");
    assertEquals(2, people.length);
    assertEquals("q", IDataUtil.getString(people[1].getCursor(), "tag"));
    assertEquals("hi ann", IDataUtil.getString(c, "greeting"));
    assertEquals("ANN", IDataUtil.getString(c, "upper"));
    c.destroy();
  }

  @Test
  public void standaloneInvokeReadsTheOldPipeline() {
    FlowMap map = map("STANDALONE");
    map.addNode(copy("/a;1;0", "/b;1;0"));
    map.addNode(copy("/b;1;0", "/c;1;0"));
    map.addNode(copy("/rows;1;2", "/table;1;2"));
    map.addNode(drop("/a;1;0"));
    // The map runs outside any FlowState, so init is called directly, with an empty namespace
    // because no service is needed.
    map.init(new InMemoryNamespace());
    String[][] rows = { { "1", "2" }, { "3", "4" } };
    // Starting from a = "new" and b = "old": b gets "new" from a, but c gets "old" because it
    // reads b from the pipeline before the map ran. Finally a is deleted.
    IData pipe = IDataFactory.create(new Object[][] { { "a", "new" }, { "b", "old" }, { "rows", rows } });
    map.invoke(pipe);
    IDataCursor c = pipe.getCursor();
    assertFalse(c.first("a"));
    assertEquals("new", IDataUtil.getString(c, "b"));
    assertEquals("old", IDataUtil.getString(c, "c"));
    String[][] table = (String[][]) IDataUtil.get(c, "table");
    // A two-dimensional string array is copied as a table.
    assertArrayEquals(rows[1], table[1]);
    c.destroy();
  }

  @Test
  public void validatorChecksLinks() {
    FlowMap map = map("STANDALONE");
    map.addNode(copy("/a;1;0", "/doc;2;0/x;1;0"));
    MapValidator validator = map.getValidator();
    // the target is already linked
    String msg = validator.validateCopy("/b;1;0", "/doc;2;0/x;1;0", false);
    // The validator returns a message for a rejected link and null for an accepted one.
    // isValidCopy gives the same verdict as a boolean.
    assertTrue(msg, msg.indexOf("The path has been used") >= 0);
    assertFalse(validator.isValidCopy("/b;1;0", "/doc;2;0/x;1;0", false));
    // a conditional copy may share its target
    assertNull(validator.validateCopy("/b;1;0", "/doc;2;0/x;1;0", true));
    // a string cannot be linked to a document
    assertFalse(validator.isValidCopy("/b;1;0", "/other;2;0", false));
    // Another field in the same document is free, so this link is accepted.
    assertNull(validator.validateCopy("/b;1;0", "/doc;2;0/y;1;0", false));

    // a map read from its stored form is validated on init: the later of two links to one field goes
    FlowMap stored = new FlowMap(v(new Object[][] { { "type", "MAP" }, { "mode", "STANDALONE" }, { "nodes", new Values[] {
        v(new Object[][] { { "type", "MAPCOPY" }, { "from", "/a;1;0" }, { "to", "/x;1;0" } }),
        v(new Object[][] { { "type", "MAPCOPY" }, { "from", "/b;1;0" }, { "to", "/x;1;0" } }),
        v(new Object[][] { { "type", "MAPCOPY" }, { "from", "/c;1;0" }, { "to", "/z;1;0" } }) } } }));
    // All three copies are present until init validates them.
    assertEquals(3, stored.getNodeCount());
    stored.init(new InMemoryNamespace());
    // The second copy targets "/x", which the first already links, so init removes it and keeps
    // the first.
    assertEquals(2, stored.getNodeCount());
    assertEquals("/z;1;0", ((FlowMapCopy) stored.getNodeAt(1)).getMapTo());
  }

  @Test
  public void transformerOutputMapMaySetAField() {
    InMemoryNamespace ns = new InMemoryNamespace();
    // The echo service returns its input unchanged, so "in" set by the input map is still there
    // for the output map to read.
    ns.putService("t:echo", new InMemoryNamespace.Code() {
      public IData invoke(IData p) {
        return p;
      }
    });
    FlowMap map = map("STANDALONE");
    FlowMapInvoke transformer = new FlowMapInvoke(v(new Object[][] { { "type", "MAPINVOKE" }, { "service", "t:echo" } }));
    FlowMap in = map("INVOKEINPUT");
    in.addNode(copy("/name;1;0", "/in;1;0"));
    FlowMap out = map("INVOKEOUTPUT");
    FlowMapSet set = new FlowMapSet(v(new Object[][] { { "type", "MAPSET" }, { "field", "/done;1;0" } }));
    set.setInput("yes");
    out.addNode(set);
    // The output map holds a set as well as a copy. The copy must still work, moving "in" ("ann")
    // to "copy".
    out.addNode(copy("/in;1;0", "/copy;1;0"));
    transformer.setInputMap(in);
    transformer.setOutputMap(out);
    map.addNode(transformer);
    FlowRoot root = new FlowRoot(v(new Object[][] { { "type", "ROOT" } }));
    root.addNode(map);
    FlowState state = new FlowState(root, ns, IDataFactory.create(new Object[][] { { "name", "ann" } }));
    state.invoke();
    assertNull(state.getError());
    IDataCursor c = state.getPipeline().getCursor();
    assertEquals("ann", IDataUtil.getString(c, "copy"));
    c.destroy();
  }

  @Test
  public void validateRechecksTheFirstNodeAndAllConditionalMaps() {
    // a string linked to a document is invalid; here it is the first node
    FlowMap first = new FlowMap(v(new Object[][] { { "type", "MAP" }, { "mode", "STANDALONE" }, { "nodes", new Values[] {
        v(new Object[][] { { "type", "MAPCOPY" }, { "from", "/b;1;0" }, { "to", "/other;2;0" } }),
        v(new Object[][] { { "type", "MAPCOPY" }, { "from", "/c;1;0" }, { "to", "/z;1;0" } }) } } }));
    // The first node fails validation too, so init must check index 0 and not only later nodes.
    first.init(new InMemoryNamespace());
    assertEquals(1, first.getNodeCount());
    assertEquals("/z;1;0", ((FlowMapCopy) first.getNodeAt(0)).getMapTo());

    // every copy conditional, so no field counts as assigned
    FlowMap cond = new FlowMap(v(new Object[][] { { "type", "MAP" }, { "mode", "STANDALONE" }, { "nodes", new Values[] {
        v(new Object[][] { { "type", "MAPCOPY" }, { "from", "/c;1;0" }, { "to", "/z;1;0" }, { "condition", "%c% == 1" } }),
        v(new Object[][] { { "type", "MAPCOPY" }, { "from", "/b;1;0" }, { "to", "/other;2;0" }, { "condition", "%b% == 1" } }) } } }));
    // Both copies are conditional, so neither counts as assigning its target, but the second still
    // fails the type check and is removed.
    cond.init(new InMemoryNamespace());
    assertEquals(1, cond.getNodeCount());
    assertEquals("/z;1;0", ((FlowMapCopy) cond.getNodeAt(0)).getMapTo());
  }

  @Test
  public void validateCopyBesideAShorterConditionalCopy() {
    FlowMap map = map("STANDALONE");
    map.addNode(new FlowMapCopy(v(new Object[][] { { "type", "MAPCOPY" }, { "from", "/src;2;1" }, { "to", "/doc;2;1" }, { "condition", "%c% == 1" } })));
    // The conditional copy only targets "/doc". A longer path under "/doc" from another copy is
    // still accepted.
    assertNull(map.getValidator().validateCopy("/s;1;1", "/doc;2;1/sub;2;0/x;1;0", false));
  }

  @Test
  public void copyFillsArraysMissingUnderSomeParents() {
    FlowMap map = map("STANDALONE");
    map.addNode(copy("/v;1;0", "/docs;2;1/items;2;1/b;1;0"));
    map.init(new InMemoryNamespace());
    IData withItems = IDataFactory.create(new Object[][] { { "items", new IData[] { IDataFactory.create() } } });
    // docs[0] already has an "items" array and docs[1] has none.
    IData pipe = IDataFactory.create(new Object[][] { { "v", "x" }, { "docs", new IData[] { withItems, IDataFactory.create() } } });
    map.invoke(pipe);
    IData[] docs = (IData[]) IDataUtil.get(pipe.getCursor(), "docs");
    // For docs[1] the copy creates a one-element "items" array whose document holds b = "x".
    IData[] items = (IData[]) IDataUtil.get(docs[1].getCursor(), "items");
    assertEquals(1, items.length);
    assertEquals("x", IDataUtil.getString(items[0].getCursor(), "b"));
  }

  @Test
  public void copyOfADocumentTable() {
    FlowMap map = map("STANDALONE");
    map.addNode(copy("/t;2;2", "/u;2;2"));
    map.init(new InMemoryNamespace());
    IData[][] table = { { IDataFactory.create() } };
    IData pipe = IDataFactory.create(new Object[][] { { "t", table } });
    map.invoke(pipe);
    // The table of documents is put into "u" as the same object, not copied.
    assertSame(table, IDataUtil.get(pipe.getCursor(), "u"));
  }
}
