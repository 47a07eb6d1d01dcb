/*
 * Builds a small flow tree in code (an INVOKE with an input map, then a LOOP holding a SEQUENCE),
 * runs it against an in-memory namespace, and checks its shape. The tree is also rebuilt from its
 * Values form encoded as XML and from its IData form encoded in binary. Further tests cover
 * inserting, finding and deleting nodes, deep cloning, and finding map steps nested in an invoke.
 */
package com.wm.lang.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.InMemoryNamespace;
import com.wm.util.Values;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.XMLCoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class FlowDefinitionTest {

  static Values v(Object[][] o) {
    return new Values(o);
  }

  /** ROOT { INVOKE t:upper with an input map copying /x to /in, LOOP over /list { SEQUENCE } } */
  static FlowRoot flow() {
    FlowRoot root = new FlowRoot(v(new Object[][] { { "type", "ROOT" } }));
    FlowInvoke inv = new FlowInvoke(v(new Object[][] { { "type", "INVOKE" }, { "service", "t:upper" }, { "label", "call" } }));
    FlowMap in = new FlowMap(v(new Object[][] { { "type", "MAP" }, { "mode", "INPUT" } }));
    in.addNode(new FlowMapCopy(v(new Object[][] { { "type", "MAPCOPY" }, { "from", "/x;1;0" }, { "to", "/in;1;0" } })));
    inv.setInputMap(in);
    root.addNode(inv);
    // The timeout "5m" is read as five minutes, which assertShape expects as 300 000 milliseconds.
    FlowLoop loop = new FlowLoop(v(new Object[][] { { "type", "LOOP" }, { "in-array", "/list;1;1" }, { "timeout", "5m" } }));
    loop.addNode(new FlowSequence(v(new Object[][] { { "type", "SEQUENCE" }, { "label", "inner" } })));
    root.addNode(loop);
    return root;
  }

  /**
   * The only service upper-cases "in" into "u". The invoke's input map copies "x" ("hi") into
   * "in", so a working tree returns "HI".
   */
  static String run(FlowRoot root) {
    InMemoryNamespace ns = new InMemoryNamespace();
    ns.putService("t:upper", new InMemoryNamespace.Code() {
      public IData invoke(IData p) {
        IDataCursor c = p.getCursor();
        IDataUtil.put(c, "u", IDataUtil.getString(c, "in").toUpperCase());
        c.destroy();
        return p;
      }
    });
    FlowState state = new FlowState(root, ns, IDataFactory.create(new Object[][] { { "x", "hi" } }));
    state.invoke();
    assertNull(state.getError());
    IDataCursor c = state.getPipeline().getCursor();
    String u = IDataUtil.getString(c, "u");
    c.destroy();
    return u;
  }

  static void assertShape(FlowRoot root) {
    assertEquals(2, root.getNodeCount());
    FlowElement inv = root.getNodeAt(0);
    assertEquals("INVOKE", inv.getFlowType());
    assertEquals("call", inv.getName());
    assertEquals("INPUT", inv.getInputMap().getMode());
    assertEquals(1, inv.getInputMap().getNodeCount());
    FlowElement loop = root.getNodeAt(1);
    assertEquals("/list;1;1", ((FlowLoop) loop).getInArray());
    assertEquals(300000L, loop.getTimeout());
    // The child of the loop must point back to it after any rebuild, not to the tree it was copied
    // from.
    assertSame(loop, loop.getNodeAt(0).getParent());
  }

  @Test
  public void valuesAndDataFormsReadBack() throws Exception {
    XMLCoder xml = new XMLCoder(true);
    // The Values form is encoded to XML bytes and decoded back before createRoot rebuilds the
    // tree, so the whole tree must survive serialization.
    FlowRoot fromValues = FlowRoot.createRoot(xml.decodeFromBytes(xml.encodeToBytes(flow().getValues())));
    assertShape(fromValues);
    assertEquals("HI", run(fromValues));

    IDataBinCoder bin = new IDataBinCoder();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // getAsData gives the IData form, and createRoot must accept it as well as Values.
    bin.encode(out, flow().getAsData());
    FlowRoot fromData = FlowRoot.createRoot(bin.decode(new ByteArrayInputStream(out.toByteArray())));
    assertShape(fromData);
    assertEquals("HI", run(fromData));
  }

  @Test
  public void editsAndClones() {
    FlowRoot root = flow();
    // The clone is taken before any edit, so the edits below must not reach it.
    FlowRoot copy = (FlowRoot) root.deepClone();
    FlowElement exit = new FlowExit(v(new Object[][] { { "type", "EXIT" }, { "label", "stop" } }));
    // Inserting at 1 shifts the loop to index 2.
    root.insertNodeAt(exit, 1);
    assertEquals(3, root.getNodeCount());
    assertSame(exit, root.getNodeAt(1));
    assertSame(exit, root.getNode("EXIT", "stop"));
    // The SEQUENCE lives inside the loop, so getNode must search below the top level.
    assertEquals("inner", root.getNode("SEQUENCE", "inner").getName());
    // After the INVOKE is deleted, the EXIT inserted earlier moves to index 0.
    root.deleteNode(root.getNodeAt(0));
    assertEquals("EXIT", root.getNodeAt(0).getFlowType());

    // the deep clone keeps the old tree, with its own children
    assertShape(copy);
    assertNotSame(copy.getNodeAt(1), root.getNodeAt(1));
    assertEquals("HI", run(copy));
  }

  @Test
  public void flowMapSetMainSplitsVariables() {
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try {
      FlowMapSet.main(new String[0]);
    } finally {
      System.setOut(out);
    }
    // main splits its sample SQL text at the variable "table" into a leading literal, the variable
    // and a trailing literal, one line each. Carriage returns are removed so the check works with
    // any line separator.
    assertEquals("i=select * from =\ni=value table=\ni= where id >= 0=\n", buf.toString().replace("\r", ""));
  }

  @Test
  public void mapStepsAreFoundAndClonedWithTheirStep() {
    FlowRoot root = flow();
    // With a null label the search still reaches the MAPCOPY inside the invoke's input map.
    assertEquals("/in;1;0", ((FlowMapCopy) root.getNode("MAPCOPY", null)).getMapTo());
    FlowRoot copy = (FlowRoot) root.deepClone();
    // The cloned input map must belong to the cloned invoke, not to the original.
    assertSame(copy.getNodeAt(0), copy.getNodeAt(0).getInputMap().getParent());
  }
}
