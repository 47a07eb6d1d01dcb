/*
 * Tests message conditions built through ConditionFactory from IData: a simple condition with one
 * message type and filter, and a join condition over several pairs. The tests check isSatisfied
 * against stub messages and round trips through getAsData, getValues/setValues and the factory.
 * They also cover updating service references and comparing a restored empty filter.
 */
package com.wm.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;
import com.wm.util.coder.IDataBinCoder;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ConditionTest {

  /**
   * The stub has no headers; conditions see only its type and data.
   */
  static class Message implements IMessage {
    String type;
    Object data;
    Message(String type, Object data) { this.type = type; this.data = data; }
    public Object getData() { return data; }
    public Header getHeader(String attribute) { return null; }
    public Header[] getHeaders() { return new Header[0]; }
    public String getType() { return type; }
    public void setData(Object data) { this.data = data; }
  }

  /**
   * Builds one-key IData with amount as a string, which the filters compare against numbers.
   */
  static IData amount(String value) {
    return IDataFactory.create(new Object[][] { { "amount", value } });
  }

  @Test
  public void simpleConditionFromDataTestsTypeAndFilter() throws Exception {
    // The pair is stored as nested IData under its key, next to the service and condition names.
    IData pair = new MessageTypeFilterPair("orders:Order", new Filter("%amount% > 10")).getAsData();
    IData data = IDataFactory.create(new Object[][] { { SimpleCondition.KEY_MSG_TYPE_FILTER_PAIR, pair },
        { SimpleCondition.KEY_SERVICE_NAME, "orders:handle" }, { SimpleCondition.KEY_CONDITION_NAME, "big" } });
    ICondition condition = ConditionFactory.getInstance(ConditionFactory.SIMPLE).create(data);
    assertEquals("simple", condition.getType());
    assertEquals("orders:handle", condition.getServiceName().getFullName());
    // Satisfied only when the type matches and the filter passes: 15 > 10 passes, 5 does not, and
    // an Invoice fails on type alone.
    assertTrue(condition.isSatisfied(new Message("orders:Order", amount("15"))));
    assertFalse(condition.isSatisfied(new Message("orders:Order", amount("5"))));
    assertFalse(condition.isSatisfied(new Message("orders:Invoice", amount("15"))));
    // byte[] data is read with the binary IData coder
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    new IDataBinCoder().encode(bytes, amount("20"));
    assertTrue(condition.isSatisfied(new Message("orders:Order", bytes.toByteArray())));

    // The factory also accepts the type name "simple". The name and filter source must survive
    // getAsData.
    ICondition copy = ConditionFactory.getInstance("simple").create(condition.getAsData());
    assertEquals("big", copy.getName());
    assertEquals("%amount% > 10", ((MessageTypeFilterPair) copy.getMessageTypeFilterPairs().get(0)).getFilter().getSource());
    SimpleCondition fromValues = new SimpleCondition();
    fromValues.setValues(condition.getValues());
    assertEquals(condition.getMessageTypes(), fromValues.getMessageTypes());
  }

  @Test
  public void joinConditionFromDataAndBack() throws Exception {
    List pairs = new ArrayList();
    // A pair with a null filter matches any Order, even one with null data, as the check further
    // down shows.
    pairs.add(new MessageTypeFilterPair("orders:Order", null));
    pairs.add(new MessageTypeFilterPair("orders:Payment", new Filter("%amount% == 0")));
    JoinCondition join = new JoinCondition();
    join.setMessageTypeFilterPairs(pairs);
    join.setJoinType(JoinCondition.XOR);
    join.setName("both");

    ICondition condition = ConditionFactory.getInstance(ConditionFactory.COMPLEX).create(join.getAsData());
    assertEquals("join", condition.getType());
    assertEquals(JoinCondition.XOR, ((JoinCondition) condition).getJoinType());
    assertEquals(2, condition.getMessageTypes().size());
    assertTrue(condition.isSatisfied(new Message("orders:Order", null)));
    assertTrue(condition.isSatisfied(new Message("orders:Payment", amount("0"))));
    // With XOR, a Payment with amount 3 fails its filter and no other pair applies, so the
    // condition is false.
    assertFalse(condition.isSatisfied(new Message("orders:Payment", amount("3"))));
    // A type outside both pairs never satisfies the join.
    assertFalse(condition.isSatisfied(new Message("orders:Refund", null)));

    JoinCondition fromValues = new JoinCondition();
    fromValues.setValues(Values.use(condition.getAsData()));
    assertEquals("both", fromValues.getName());
    try {
      // 7 is not a valid join type. The AssertionError raised after an accepted value is an Error,
      // so catch (Exception) does not swallow it.
      fromValues.setJoinType(7);
      assertTrue("join type 7 accepted", false);
    } catch (Exception expected) {
    }
  }

  @Test
  public void joinConditionWithNoPairsFollowsARenamedService() {
    JoinCondition join = new JoinCondition();
    join.setMessageTypeFilterPairs(new ArrayList());
    join.setServiceName("orders:handle");
    // Even with an empty pair list, updateReferences replaces the old service name with the new
    // one.
    join.updateReferences(NSName.create("orders:handle"), NSName.create("orders:process"));
    assertEquals("orders:process", join.getServiceName().getFullName());
  }

  @Test
  public void filtersRestoredWithoutSourceCompare() {
    MessageTypeFilterPair restored = new MessageTypeFilterPair();
    // Restoring a pair that had no filter yields a Filter equal to new Filter(null) but not to one
    // with source text.
    restored.setFromData(new MessageTypeFilterPair("orders:Order", null).getAsData());
    assertTrue(restored.getFilter().equals(new Filter(null)));
    assertFalse(restored.getFilter().equals(new Filter("%amount% > 10")));
  }
}
