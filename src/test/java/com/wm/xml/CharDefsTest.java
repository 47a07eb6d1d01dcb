/*
 * Checks XML escaping for attributes and for content, translation of named and numeric entity
 * references, and lookups on a CharDefs instance that mix its own definitions with built-in names.
 */
package com.wm.xml;

import static org.junit.Assert.assertEquals;

import com.wm.util.Name;

import org.junit.Test;

public class CharDefsTest {

  @Test
  public void escapesAndTranslates() {
    // Attribute escaping also covers both kinds of quote while content escaping leaves quotes
    // alone; neither escapes >.
    assertEquals("a&lt;b &amp; &quot;c&quot; &apos;d&apos; >", CharDefs.getXmlAttribute("a<b & \"c\" 'd' >"));
    assertEquals("a&lt;b &amp; \"c\" >", CharDefs.getXmlContent("a<b & \"c\" >"));
    assertEquals("&\"<> \u00a0A \u00b7", CharDefs.translateString("&amp;&quot;&lt;&gt; &#160;&#x41; &middot;"));
    // Unknown names, a bare ampersand and a hex reference written with an uppercase X all pass
    // through unchanged.
    assertEquals("&unknown; & &#X41;", CharDefs.translateString("&unknown; & &#X41;"));
    CharDefs defs = new CharDefs();
    defs.add(Name.create("ver"), "1.0");
    assertEquals("1.0", defs.lookup("ver"));
    assertEquals("\u00a9", defs.lookup("copy"));
    // A name with no definition comes back as itself.
    assertEquals("nope", defs.lookup("nope"));
  }

  @Test
  public void translatesCodePointsAboveFFFF() {
    // 0x1F600 lies above the Basic Multilingual Plane, so the result is a surrogate pair of two
    // chars.
    assertEquals("\ud83d\ude00", CharDefs.translate("#x1F600"));
  }
}
