/*
 * Tests of the flow interpreter: each test builds a tree of flow steps in memory, runs it with
 * FlowState against Java services registered in an InMemoryNamespace and a starting pipeline, then
 * checks the resulting pipeline or the recorded error. The helpers build the recurring MAP and
 * INVOKE steps from attribute Values, and services() registers the test services again before
 * every test. The flaky service shares the flakyCalls counter with the assertions, so tests can
 * count how often the flow called it.
 */
package com.wm.lang.flow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.InMemoryNamespace;
import com.wm.util.Values;

import org.junit.Before;
import org.junit.Test;

public class FlowStateTest {
  InMemoryNamespace ns;
  /**
   * Counts calls made to t.text:flaky; JUnit creates a new test instance for each test method, so
   * it starts at zero in every test.
   */
  int flakyCalls;

  static Values v(Object[][] o) {
    return new Values(o);
  }

  /**
   * Builds a standalone MAP with one MAPSET that writes value at the given field path, the way
   * these tests put a constant into the pipeline.
   */
  static FlowMap setMap(String field, Object value) {
    FlowMap m = new FlowMap(v(new Object[][] { { "type", "MAP" }, { "mode", "STANDALONE" } }));
    FlowMapSet s = new FlowMapSet(v(new Object[][] { { "type", "MAPSET" }, { "field", field } }));
    s.setInput(value);
    m.addNode(s);
    return m;
  }

  static FlowInvoke invoke(String service) {
    return new FlowInvoke(v(new Object[][] { { "type", "INVOKE" }, { "service", service } }));
  }

  /**
   * Returns null when the key is absent, which the incremental test relies on before the add
   * service has run; the cursor is destroyed after each read.
   */
  static String get(IData data, String key) {
    IDataCursor c = data.getCursor();
    String s = IDataUtil.getString(c, key);
    c.destroy();
    return s;
  }

  @Before
  public void services() {
    ns = new InMemoryNamespace();
    ns.putService("t.math:add", new InMemoryNamespace.Code() {
      public IData invoke(IData p) {
        IDataCursor c = p.getCursor();
        // With a set to "2" by the flow and b from the caller, b = "3" yields sum "5"; a missing
        // or non-numeric entry makes parseInt throw.
        int sum = Integer.parseInt(IDataUtil.getString(c, "a")) + Integer.parseInt(IDataUtil.getString(c, "b"));
        IDataUtil.put(c, "sum", String.valueOf(sum));
        c.destroy();
        return p;
      }
    });
    ns.putService("t.text:upper", new InMemoryNamespace.Code() {
      public IData invoke(IData p) {
        IDataCursor c = p.getCursor();
        IDataUtil.put(c, "out", IDataUtil.getString(c, "items").toUpperCase());
        c.destroy();
        return p;
      }
    });
    ns.putService("t.text:flaky", new InMemoryNamespace.Code() {
      public IData invoke(IData p) throws Exception {
        // Post-increment: the first call sees 0 and throws, and later calls pass, so a single
        // repeat is enough to succeed.
        if (flakyCalls++ == 0)
          throw new Exception("first call fails");
        IDataCursor c = p.getCursor();
        IDataUtil.put(c, "flaky", "ok");
        c.destroy();
        return p;
      }
    });
  }

  /**
   * Sets a, adds it to the caller's b and branches on the resulting /sum: the sequence labelled
   * "5" runs when sum is "5", the $default one otherwise.
   */
  FlowRoot branchFlow() {
    FlowRoot root = new FlowRoot(v(new Object[][] { { "type", "ROOT" } }));
    root.addNode(setMap("/a;1;0", "2"));
    root.addNode(invoke("t.math:add"));
    FlowBranch branch = new FlowBranch(v(new Object[][] { { "type", "BRANCH" }, { "switch", "/sum" } }));
    FlowSequence five = new FlowSequence(v(new Object[][] { { "type", "SEQUENCE" }, { "label", "5" } }));
    five.addNode(setMap("/result;1;0", "five"));
    FlowSequence other = new FlowSequence(v(new Object[][] { { "type", "SEQUENCE" }, { "label", "$default" } }));
    other.addNode(setMap("/result;1;0", "other"));
    branch.addNode(five);
    branch.addNode(other);
    root.addNode(branch);
    return root;
  }

  @Test
  public void runsMapInvokeAndBranchToTheEnd() {
    FlowState state = new FlowState(branchFlow(), ns, IDataFactory.create(new Object[][] { { "b", "3" } }));
    state.invoke();
    assertNull(state.getError());
    assertEquals("5", get(state.getPipeline(), "sum"));
    assertEquals("five", get(state.getPipeline(), "result"));

    // b = "4" gives sum "6", which matches no label and so falls to $default.
    state = new FlowState(branchFlow(), ns, IDataFactory.create(new Object[][] { { "b", "4" } }));
    state.invoke();
    assertEquals("other", get(state.getPipeline(), "result"));
  }

  @Test
  public void stepsOneNodeAtATime() {
    FlowState state = new FlowState(branchFlow(), ns, IDataFactory.create(new Object[][] { { "b", "3" } }));
    // In incremental mode each invoke() advances the flow a step and returns; the cap of 50 stops
    // the loop if isDone() never turns true.
    state.setIncremental(true);
    int pauses = 0;
    while (!state.isDone() && pauses < 50) {
      state.invoke();
      pauses++;
      // Two invocations are not yet enough to reach the add service, so sum must still be absent.
      if (pauses == 2)
        assertNull("the add service has not run yet", get(state.getPipeline(), "sum"));
    }
    assertTrue(state.isDone());
    assertTrue(pauses > 3);
    assertEquals("five", get(state.getPipeline(), "result"));
  }

  @Test
  public void loopsOverAnArrayAndRepeatsOnFailure() {
    FlowRoot root = new FlowRoot(v(new Object[][] { { "type", "ROOT" } }));
    // Inside the loop the upper service reads items as the current String element, and each
    // iteration's out is collected into the out array; the input array stays unchanged.
    FlowLoop loop = new FlowLoop(v(new Object[][] { { "type", "LOOP" }, { "in-array", "/items;1;1" }, { "out-array", "/out;1;1" } }));
    loop.addNode(invoke("t.text:upper"));
    root.addNode(loop);
    // Repeats its child on failure up to a count of 2: flaky fails once and passes on its second
    // call, leaving flakyCalls at 2 and no error.
    FlowRetry repeat = new FlowRetry(v(new Object[][] { { "type", "RETRY" }, { "count", "2" }, { "repeat-on", "FAILURE" } }));
    repeat.addNode(invoke("t.text:flaky"));
    root.addNode(repeat);

    FlowState state = new FlowState(root, ns, IDataFactory.create(new Object[][] { { "items", new String[] { "a", "b" } } }));
    state.invoke();
    assertNull(state.getError());
    IDataCursor c = state.getPipeline().getCursor();
    assertArrayEquals(new String[] { "A", "B" }, (String[]) IDataUtil.get(c, "out"));
    assertArrayEquals(new String[] { "a", "b" }, (String[]) IDataUtil.get(c, "items"));
    c.destroy();
    assertEquals(2, flakyCalls);
    assertEquals("ok", get(state.getPipeline(), "flaky"));
  }

  @Test
  public void exitsAndReportsErrors() {
    FlowRoot root = new FlowRoot(v(new Object[][] { { "type", "ROOT" } }));
    FlowSequence seq = new FlowSequence(v(new Object[][] { { "type", "SEQUENCE" } }));
    // An EXIT from $flow signalling FAILURE ends the whole flow with failure-message as the error,
    // so the following flaky invoke never runs and flakyCalls stays 0.
    seq.addNode(new FlowExit(v(new Object[][] { { "type", "EXIT" }, { "from", "$flow" }, { "signal", "FAILURE" },
        { "failure-message", "stopped here" } })));
    seq.addNode(invoke("t.text:flaky"));
    root.addNode(seq);
    FlowState state = new FlowState(root, ns, IDataFactory.create());
    state.invoke();
    assertEquals("stopped here", state.getError().getMessage());
    assertEquals(0, flakyCalls);

    root = new FlowRoot(v(new Object[][] { { "type", "ROOT" } }));
    root.addNode(invoke("t.none:missing"));
    try {
      // Invoking the registered flow directly throws instead of recording the error; the message
      // names the flow, the unknown service and the unlabeled step, after some leading text since
      // indexOf must be above 0.
      ns.putFlowService("t.flows:broken", root).invoke(IDataFactory.create());
      fail();
    } catch (Exception e) {
      assertTrue(e.getMessage(), e.getMessage().indexOf("Service 't.flows:broken' invoking unknown service 't.none:missing' at 'unlabeled Invoke'") > 0);
    }
  }

  @Test(timeout = 20000)
  public void stepTimesOut() {
    ns.putService("t.text:slow", new InMemoryNamespace.Code() {
      public IData invoke(IData p) throws Exception {
        Thread.sleep(1500);
        return p;
      }
    });
    FlowRoot root = new FlowRoot(v(new Object[][] { { "type", "ROOT" } }));
    // The step's timeout of "1" expires before the 1500 ms sleep ends, so the flow records a
    // timeout error; the test timeout keeps a hang from blocking the suite.
    root.addNode(new FlowInvoke(v(new Object[][] { { "type", "INVOKE" }, { "service", "t.text:slow" }, { "timeout", "1" } })));
    FlowState state = new FlowState(root, ns, IDataFactory.create());
    state.invoke();
    assertNotNull(state.getError());
    assertTrue(state.getError().getMessage().indexOf("Timeout at 'unlabeled Invoke'") > 0);
  }

  @Test
  public void loopOverNothingKeepsTheOutArray() {
    FlowRoot root = new FlowRoot(v(new Object[][] { { "type", "ROOT" } }));
    FlowLoop loop = new FlowLoop(v(new Object[][] { { "type", "LOOP" }, { "in-array", "/items;1;1" }, { "out-array", "/out;1;1" } }));
    loop.addNode(invoke("t.text:upper"));
    root.addNode(loop);

    // With an empty in-array the loop body never runs, and the out array already in the pipeline
    // is kept rather than replaced.
    FlowState state = new FlowState(root, ns, IDataFactory.create(new Object[][] { { "items", new String[0] }, { "out", new String[] { "k", "l" } } }));
    state.invoke();
    IDataCursor c = state.getPipeline().getCursor();
    assertArrayEquals(new String[] { "k", "l" }, (String[]) IDataUtil.get(c, "out"));
    c.destroy();
  }

  @Test
  public void pathInfoLeavesThePipelineWhenTheCalledFlowFails() {
    FlowRoot inner = new FlowRoot(v(new Object[][] { { "type", "ROOT" } }));
    inner.addNode(invoke("t.text:flaky"));
    ns.putFlowService("t.flows:inner", inner);
    FlowRoot root = new FlowRoot(v(new Object[][] { { "type", "ROOT" } }));
    FlowInvoke call = invoke("t.flows:inner");
    FlowMap in = new FlowMap(v(new Object[][] { { "type", "MAP" }, { "mode", "INPUT" } }));
    in.addNode(new FlowMapCopy(v(new Object[][] { { "type", "MAPCOPY" }, { "from", "/a;1;0" }, { "to", "/b;1;0" } })));
    call.setInputMap(in);
    root.addNode(call);
    // With $doPathCopy set and an input MAPCOPY on the call, the inner flow fails on its first
    // flaky call; the caller's pipeline must then hold no CopyPathInfo.MAPPATH entry.
    FlowState state = new FlowState(root, ns, IDataFactory.create(new Object[][] { { "$doPathCopy", "true" }, { "a", "x" } }));
    state.invoke();
    assertNotNull(state.getError());
    IDataCursor c = state.getPipeline().getCursor();
    assertFalse(c.first(CopyPathInfo.MAPPATH));
    c.destroy();
  }
}
