/*
 * Checks that namespace nodes fetched through a client Context's Query are client-side proxies
 * that run on the server. Plain services come back as ClientService and flow services as
 * LazyClientFlowService. A flow's invokeMonitor gives an FState that runs the flow one element per
 * invoke call. Each test gets its own server and connected context from start; stop disconnects
 * the context before stopping the server.
 */
package com.wm.app.b2b.client.ns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.app.b2b.client.Context;
import com.wm.app.b2b.client.Query;
import com.wm.app.b2b.client.ServiceException;
import com.wm.app.b2b.server.StandInServer;
import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.FlowMap;
import com.wm.lang.flow.FlowService;
import com.wm.lang.flow.FlowState;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSService;
import com.wm.util.Values;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ClientNodesTest {
  StandInServer server;
  Context context;
  Query query;

  @Before
  public void start() throws Exception {
    server = new StandInServer(StandInServer.sampleNamespace());
    server.start(0, -1);
    context = new Context();
    context.connect("127.0.0.1:" + server.getPort(), "Administrator", "manage");
    query = context.getQuery();
  }

  @After
  public void stop() {
    context.disconnect();
    server.stop();
  }

  /**
   * Builds addInts input: num1 and num2 as strings, for example sum("2", "3") yields value 5.
   */
  static Values sum(String a, String b) {
    return new Values(new Object[][] { { "num1", a }, { "num2", b } });
  }

  @Test
  public void servicesRunOnTheServer() throws Exception {
    NSService add = (NSService) query.getNode(NSName.create("sample.math:addInts"));
    assertTrue(add instanceof ClientService);
    assertEquals("5", add.invoke(sum("2", "3")).getString("value"));
    // invoke also accepts the raw IData form of the input; Values.use wraps the IData it returns.
    assertEquals("9", Values.use(add.invoke(sum("4", "5").getIData())).getString("value"));
    FlowService flow = (FlowService) query.getNode(NSName.create("sample.flow:addAndLabel"));
    assertTrue(flow instanceof LazyClientFlowService);
    Values out = flow.invoke(sum("20", "22"));
    assertEquals("42", out.getString("value"));
    assertEquals("sum done", out.getString("label"));
    try {
      // The server's validation message for empty input is carried as the ServiceException text.
      add.invoke(new Values());
      fail("no error");
    } catch (ServiceException e) {
      assertEquals("num1 and num2 are required", e.getMessage());
    }
    try {
      ((ClientFlowService) flow).invokeAsUser(sum("1", "1"), "Administrator");
      fail("invoked as user");
    } catch (Exception e) {
      assertEquals("invokeAsUser cannot be invoked", e.getMessage());
    }
  }

  @Test
  public void flowStepsThroughOnTheServer() throws Exception {
    FlowService flow = (FlowService) query.getNode(NSName.create("sample.flow:addAndLabel"));
    // Each state.invoke() runs one step and returns the element it ran. First comes the flow's
    // invoke node at index 0, and value is still absent then. Next a map step leaves value 3. Last
    // the flow root itself is returned once labelling is done.
    FlowState state = flow.invokeMonitor(sum("1", "2"));
    assertTrue(state instanceof FState);
    FlowElement step = state.invoke();
    assertTrue(step instanceof FlowInvoke);
    assertSame(flow.getFlowRoot().getNodeAt(0), step);
    assertNull(Values.use(state.getPipeline()).getString("value"));
    assertTrue(state.invoke() instanceof FlowMap);
    assertEquals("3", Values.use(state.getPipeline()).getString("value"));
    assertSame(flow.getFlowRoot(), state.invoke());
    assertEquals("sum done", Values.use(state.getPipeline()).getString("label"));
    assertNull(state.getError());

    // With num2 missing, getError stays null after the first step and holds a ServiceException
    // only after the second.
    FlowState failing = flow.invokeMonitor(new Values(new Object[][] { { "num1", "1" } }));
    failing.invoke();
    assertNull(failing.getError());
    failing.invoke();
    assertTrue(failing.getError() instanceof ServiceException);
  }
}
