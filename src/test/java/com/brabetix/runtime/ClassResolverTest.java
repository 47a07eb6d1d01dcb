/*
 * Checks that ClassResolver.loadClass returns the identical Class object for a JDK class and for
 * ClassResolver itself, and throws ClassNotFoundException for a name with no class.
 */
package com.brabetix.runtime;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ClassResolverTest {
  @Test
  public void loadsClassesByName() throws Exception {
    assertSame(java.util.Vector.class, ClassResolver.loadClass("java.util.Vector"));
    assertSame(ClassResolver.class, ClassResolver.loadClass("com.brabetix.runtime.ClassResolver"));
    try {
      ClassResolver.loadClass("com.brabetix.runtime.NoSuchClass");
      fail();
    } catch (ClassNotFoundException expected) {
    }
  }
}
