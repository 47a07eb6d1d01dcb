/*
 * Tests of path strings: the sample output of MapWmPathInfo.main, reading, writing and deleting
 * pipeline values through IDataWmPathProcessor, resolving flow steps through FlowPathInfo, and
 * tolerance of indexes that cannot be resolved.
 */
package com.wm.lang.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.Values;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class PipelinePathTest {

  @Test
  public void mapWmPathInfoMainPrintsPaths() {
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // System.out is swapped for a buffer and restored in finally, so a failing main cannot leave
    // output captured for later tests.
    System.setOut(new PrintStream(buf, true));
    try {
      MapWmPathInfo.main(new String[0]);
    } finally {
      System.setOut(out);
    }
    // Carriage returns are stripped so the expected text holds with any platform line separator.
    assertEquals("path=/A(1)[1]/B;0;1\npath=/A(1)[1]/B[1];0;1\n", buf.toString().replace("\r", ""));
  }

  @Test
  public void getPutAndDeleteByPath() {
    IData pipe = IDataFactory.create();
    // putNode creates the missing containers: writing list[1] yields a two-element array and
    // docs[2] a three-element document list, as the length checks below show.
    IDataWmPathProcessor.putNode(pipe, "x", "/doc;2;0/list[1];1;1");
    IDataWmPathProcessor.putNode(pipe, "y", "/doc;2;0/name;1;0");
    IDataWmPathProcessor.putNode(pipe, "z", "/docs[2];2;1/id;1;0");
    assertEquals("x", IDataWmPathProcessor.getNode(pipe, "/doc/list[1]"));
    assertEquals(2, ((String[]) IDataWmPathProcessor.getNode(pipe, "/doc/list")).length);
    assertEquals("z", IDataWmPathProcessor.getNode(pipe, "/docs[2]/id"));
    assertEquals(3, ((IData[]) IDataWmPathProcessor.getNode(pipe, "/docs")).length);
    assertEquals("y", IDataWmPathProcessor.getNode(pipe, "/doc/name"));
    // Deleting name leaves its sibling list in the same document untouched.
    IDataWmPathProcessor.deleteNode(pipe, "/doc/name");
    assertNull(IDataWmPathProcessor.getNode(pipe, "/doc/name"));
    assertEquals("x", IDataWmPathProcessor.getNode(pipe, "/doc/list[1]"));
  }

  @Test
  public void flowPathsAddressSteps() {
    FlowRoot root = new FlowRoot(new Values(new Object[][] { { "type", "ROOT" } }));
    FlowSequence seq = new FlowSequence(new Values(new Object[][] { { "type", "SEQUENCE" } }));
    FlowInvoke inv = new FlowInvoke(new Values(new Object[][] { { "type", "INVOKE" }, { "service", "a:b" } }));
    FlowMap in = new FlowMap(new Values(new Object[][] { { "type", "MAP" }, { "mode", "INPUT" } }));
    inv.setInputMap(in);
    seq.addNode(new FlowExit(new Values(new Object[][] { { "type", "EXIT" } })));
    seq.addNode(inv);
    root.addNode(seq);

    FlowPathInfo paths = (FlowPathInfo) FlowPathInfo.current();
    // Positions count from zero within each parent: the sequence is the root's first child and the
    // invoke follows the EXIT inside it.
    String path = paths.createPath(inv);
    assertEquals("/Flow Path;1.0/SEQUENCE;0/INVOKE;1", path);
    assertSame(inv, paths.get(root, path));
    assertSame(in, paths.get(root, paths.createPath(in)));
    // The nodes along the path exclude the root: two of them, the sequence first.
    Object[] nodes = paths.getPathNodes(root, path);
    assertEquals(2, nodes.length);
    assertSame(seq, nodes[0]);
  }

  @Test
  public void unresolvedIndexesAndEmptyTablesDoNotThrow() {
    String[][] u = { { "b" } };
    // i resolves to "0" but j is absent, so every %j% index is unresolved: gets return null, puts
    // change nothing and the docs put returns null. The empty table t grows when written at
    // [0][0].
    IData pipe = IDataFactory.create(new Object[][] { { "list", new String[] { "a" } }, { "t", new String[0][] }, { "u", u }, { "i", "0" } });
    assertNull(IDataWmPathProcessor.getNode(pipe, "/list[%j%]"));
    assertNull(IDataWmPathProcessor.getNode(pipe, "/u[%j%][%j%]"));
    IDataWmPathProcessor.putNode(pipe, "x", "/list[%j%];1;1");
    IDataWmPathProcessor.putNode(pipe, "x", "/u[%i%][%j%];1;2");
    assertNull(IDataWmPathProcessor.putNode(pipe, "x", "/docs[%j%];2;1/id;1;0"));
    assertEquals("a", IDataWmPathProcessor.getNode(pipe, "/list[0]"));
    assertEquals("b", u[0][0]);
    IDataWmPathProcessor.putNode(pipe, "v", "/t[0][0];1;2");
    assertEquals("v", IDataWmPathProcessor.getNode(pipe, "/t[0][0]"));
  }
}
