package iaik.ixsil.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** URI escapes its parts and resolves relative URIs against a base. */
public class URITest {

  @Test
  public void escapesControlCharactersWithTwoDigits() {
    assertEquals("a%09b", new URI(null, null, "a\tb", null, null).toString());
  }

  @Test
  public void resolvesWithoutEscapingEscapesAgain() throws Exception {
    assertEquals("http://h/a/b%20c.xml", URI.absolutizeURI(new URI("http://h/a/x.xml"), new URI("/a/b%20c.xml")).toString());
  }
}
