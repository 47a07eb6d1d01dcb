/*
 * Checks that LineBreakTextArea's root element holds more than two rows while wrapping at width
 * 60, exactly one row per paragraph (two here) once wrapping is off, and wrapped rows again once
 * it is back on.
 */
package com.wm.g11n.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LineBreakTextAreaTest {
  @Test
  public void turningWrappingOffKeepsEachParagraphOnOneRow() {
    LineBreakTextArea area = new LineBreakTextArea();
    area.setSize(60, 200);
    area.setText("a long line of text that wraps at the width of the area\nsecond");
    assertTrue(area.getDocument().getDefaultRootElement().getElementCount() > 2);
    area.setWrapping(false);
    assertEquals(2, area.getDocument().getDefaultRootElement().getElementCount());
    area.setWrapping(true);
    assertTrue(area.getDocument().getDefaultRootElement().getElementCount() > 2);
  }
}
