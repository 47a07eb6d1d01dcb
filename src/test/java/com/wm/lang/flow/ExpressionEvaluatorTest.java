/*
 * Exercises ExpressionEvaluator. It runs main on a sample expression, evaluates comparison, logic,
 * null, regex and nested-path operators against IData pipelines, calls user functions through the
 * static registry, and checks that malformed expressions are reported.
 */
package com.wm.lang.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ExpressionEvaluatorTest {

  @Test
  public void mainEvaluatesItsSamplePipeline() throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try {
      ExpressionEvaluator.main(new String[] {
          "%d/s% = \"abc\" and strcmp(%s1%, %s3%) < 0 and strcat(s1, \"x\") = \"string1x\"" });
    } finally {
      System.setOut(out);
    }
    String[] lines = buf.toString().split("\\r?\\n");
    assertEquals("true", lines[1]);
    assertEquals("true", lines[2]);
  }

  @Test
  public void operatorsAgainstAPipeline() throws Exception {
    IData doc = IDataFactory.create(new Object[][] { { "name", "Ann" } });
    IData data = IDataFactory.create(new Object[][] {
        { "n", "7" }, { "s", "abc" }, { "empty", null }, { "doc", doc }, { "flag", Boolean.TRUE } });
    // "7" is stored as a string yet compares numerically, so 7 > 5 and 7 <= 7 both hold.
    assertTrue(ExpressionEvaluator.evalToBoolean("%n% > 5 and %n% <= 7", data));
    assertFalse(ExpressionEvaluator.evalToBoolean("%n% > 7 or %s% != \"abc\"", data));
    // "not", "&&" and single-quoted literals are accepted. Boolean.TRUE compares equal to 'true'.
    assertTrue(ExpressionEvaluator.evalToBoolean("not (%s% = 'x') && %flag% = 'true'", data));
    // A key holding null and a key that is absent both compare equal to $null.
    assertTrue(ExpressionEvaluator.evalToBoolean("%empty% = $null and %missing% = $null", data));
    assertFalse(ExpressionEvaluator.evalToBoolean("%s% = $null", data));
    // Slashes delimit a regular expression, and "doc/name" reads the field "name" inside the
    // nested document "doc".
    assertTrue(ExpressionEvaluator.evalToBoolean("%s% = /^a.c$/ and %doc/name% = \"Ann\"", data));
    assertFalse(ExpressionEvaluator.evalToBoolean("%s% = /^b/", data));
  }

  @Test
  public void registeredFunctionsAreCalled() throws Exception {
    // The function registry is static and shared by every evaluation, so the finally block removes
    // "len" even if an assertion fails.
    ExpressionEvaluator.registerFunction("len", new ExpressionFunctionIf() {
      public Object function(Object[] args) {
        return new Integer(((String) args[0]).length());
      }
    });
    try {
      IData data = IDataFactory.create(new Object[][] { { "s", "abcd" } });
      assertTrue(ExpressionEvaluator.evalToBoolean("len(%s%) = 4", data));
      assertFalse(ExpressionEvaluator.evalToBoolean("len(%s%) > 4", data));
    } finally {
      ExpressionEvaluator.unregisterFunction("len");
    }
    try {
      // Once unregistered, a call to "len" is a syntax error rather than a runtime failure.
      ExpressionEvaluator.evalToBoolean("len(%s%) = 4", IDataFactory.create());
      fail("unregistered function");
    } catch (MalformedExpressionException expected) {
    }
  }

  @Test
  public void syntaxErrorsAreReported() {
    // The four cases are an unclosed parenthesis, a missing right operand, an unterminated string,
    // and two operands with no operator between them.
    String[] bad = { "(%a% = 1", "%a% =", "%a% = \"open", "%a% = 1 2" };
    for (int i = 0; i < bad.length; i++) {
      try {
        ExpressionEvaluator.syntaxCheck(bad[i]);
        fail(bad[i]);
      } catch (MalformedExpressionException expected) {
        assertTrue(expected.getMessage().length() > 0);
      }
    }
  }
}
