/*
 * Checks that a flow's static pipeline signature at a chosen step combines the service input, the
 * output signature of invoked services and the fields set by MAP steps, and that a step inside one
 * branch sees only what ran before it.
 */
package com.wm.lang.flow.sig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.wm.data.IData;
import com.wm.lang.flow.FlowBranch;
import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowExit;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.FlowMap;
import com.wm.lang.flow.FlowMapSet;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.flow.FlowSequence;
import com.wm.lang.ns.InMemoryNamespace;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSignature;
import com.wm.util.Values;

import org.junit.Test;

public class SignatureStateTest {

  static Values v(Object[][] o) {
    return new Values(o);
  }

  static NSRecord record(InMemoryNamespace ns, String field) {
    NSRecord rec = new NSRecord(ns);
    rec.addField(new NSField(ns, field, NSField.FIELD_STRING, 0));
    return rec;
  }

  /**
   * A labelled SEQUENCE holding a MAP that sets one field, used as a branch target.
   */
  static FlowElement labelled(String label, String field, Object value) {
    FlowSequence seq = new FlowSequence(v(new Object[][] { { "type", "SEQUENCE" }, { "label", label } }));
    FlowMap map = new FlowMap(v(new Object[][] { { "type", "MAP" }, { "mode", "STANDALONE" } }));
    FlowMapSet set = new FlowMapSet(v(new Object[][] { { "type", "MAPSET" }, { "field", field } }));
    set.setInput(value);
    map.addNode(set);
    seq.addNode(map);
    return seq;
  }

  @Test
  public void pipelineAtASelectedStep() {
    InMemoryNamespace ns = new InMemoryNamespace();
    // The service returns its input unchanged; only its declared signature, with output field u,
    // feeds the analysis.
    ns.putService("t:upper", new InMemoryNamespace.Code() {
      public IData invoke(IData p) {
        return p;
      }
    }).setSignature(new NSSignature(record(ns, "in"), record(ns, "u")));

    FlowRoot root = new FlowRoot(v(new Object[][] { { "type", "ROOT" } }));
    root.addNode(new FlowInvoke(v(new Object[][] { { "type", "INVOKE" }, { "service", "t:upper" } })));
    FlowBranch branch = new FlowBranch(v(new Object[][] { { "type", "BRANCH" }, { "switch", "/u" } }));
    FlowElement second = labelled("$default", "/fromB;1;0", "b");
    branch.addNode(labelled("A", "/fromA;1;0", "a"));
    branch.addNode(second);
    root.addNode(branch);
    FlowExit end = new FlowExit(v(new Object[][] { { "type", "EXIT" } }));
    root.addNode(end);

    NSSignature service = new NSSignature(record(ns, "start"), record(ns, "result"));
    // At the EXIT after the branch the fields of both branches are present, since either may have
    // run.
    NSRecord after = root.getSignatureState(ns, service).getPipelineSignature(end).getInput();
    assertNotNull(after.getFieldByName("start"));
    assertNotNull(after.getFieldByName("u"));
    assertNotNull(after.getFieldByName("fromA"));
    assertNotNull(after.getFieldByName("fromB"));

    // inside the second branch the first one has not run
    NSRecord inside = new SignatureState(root, ns, service).getPipelineSignature(second.getNodeAt(0)).getInput();
    // u comes from the service invoked before the branch, so it is visible at the map inside the
    // branch.
    assertNotNull(inside.getFieldByName("u"));
    assertNull(inside.getFieldByName("fromA"));
    assertNull(inside.getFieldByName("fromB"));
    // A MAPSET of a String constant gives the new field the string type.
    assertEquals(NSField.FIELD_STRING, after.getFieldByName("fromB").getType());
  }
}
