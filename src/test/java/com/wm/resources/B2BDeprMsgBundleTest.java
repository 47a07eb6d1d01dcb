/*
 * Loads the B2BDeprMsgBundle resource bundle for the root locale and checks two "facility.message"
 * keys. Each key is formatted with MessageFormat, so its numbered placeholders are filled in order
 * with the given arguments.
 */
package com.wm.resources;

import static org.junit.Assert.assertEquals;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.Test;

public class B2BDeprMsgBundleTest {
  /** The journal log looks messages up as "facility.message" in the facility's bundle. */
  @Test
  public void servesValuesHashAndRepositoryMessages() {
    ResourceBundle b = ResourceBundle.getBundle("com.wm.resources.B2BDeprMsgBundle", Locale.ROOT);
    assertEquals("Removed entry from ValuesHash whose key is k1.",
        MessageFormat.format(b.getString("66.4"), new Object[] {"k1"}));
    assertEquals("Connecting to new repository server ==> a:1. Backup repository server => b:2",
        MessageFormat.format(b.getString("67.110"), new Object[] {"a:1", "b:2"}));
  }
}
