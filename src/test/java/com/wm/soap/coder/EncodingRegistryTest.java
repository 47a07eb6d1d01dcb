/*
 * Checks the SOAP coder registries. It covers the SOAP 1.1 encoding registry that EncodingStyles
 * supplies, adding and removing a custom coder through EncodingRegistrar, the
 * duplicate-registration messages printed by the two main methods, and parsing of arrayType
 * notation. The registrar changes the shared registry that a new SoapCoder uses, so the custom
 * Java-type registration is removed in finally to leave the registry as it was for later tests.
 */
package com.wm.soap.coder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.xml.Document;
import com.wm.util.QName;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Locale;

import org.junit.Test;

public class EncodingRegistryTest {

  /**
   * The XML Schema namespace used to build the built-in type names.
   */
  static final String XSD = "http://www.w3.org/2001/XMLSchema";

  /** A coder for a type the registry does not know: Locale as its language tag. */
  public static class LocaleCoder extends BaseTypeCoder implements ISimpleTypeCoder {
    /**
     * Writes a Locale as its language tag; decoding trims surrounding whitespace first.
     */
    public String encode(Object o) { return ((Locale) o).toLanguageTag(); }
    public Object decode(String s) { return Locale.forLanguageTag(s.trim()); }
    public Class getJavaClass() { return Locale.class; }
    public boolean isSimpleTypeCoder() { return true; }
    public boolean isComplexTypeCoder() { return false; }
  }

  @Test
  public void bootstrapRegistersEveryCoderItNames() {
    EncodingRegistry er = EncodingStyles.current().getEncodingRegistry(SoapConstants.SOAP_ENCODING_11_NS);
    // Lookups run three ways: schema QName to coder, Java class to coder, and Java class to schema
    // QName.
    assertEquals("HexBinaryCoder", er.getTypeCoder(QName.create(XSD, "hexBinary")).getClass().getSimpleName());
    assertEquals("ObjectCoder", er.getTypeCoder(Object.class).getClass().getSimpleName());
    // unsignedInt goes to LongCoder because its upper end, 4294967295, is beyond the range of int.
    assertEquals("LongCoder", er.getTypeCoder(QName.create(XSD, "unsignedInt")).getClass().getSimpleName());
    // The SOAP encoding namespace's own int is served as well as the XSD one.
    assertEquals("IntegerCoder", er.getTypeCoder(QName.create("http://schemas.xmlsoap.org/soap/encoding/", "int")).getClass().getSimpleName());
    assertEquals(QName.create(XSD, "short"), er.getSchemaType(Short.class));
  }

  @Test
  public void registrarAddsAndRemovesACoder() throws Exception {
    QName type = QName.create("urn:test", "locale");
    LocaleCoder coder = new LocaleCoder();
    EncodingRegistrar.register(SoapConstants.SOAP_ENCODING_11_NS, Locale.class, type, coder);
    // The schema-type registration is accepted after the Java-type one, so the two are kept as
    // separate entries.
    EncodingRegistrar.register(SoapConstants.SOAP_ENCODING_11_NS, type, coder);
    try {
      try {
        // Registering the same Java type again throws instead of replacing the coder.
        EncodingRegistrar.register(SoapConstants.SOAP_ENCODING_11_NS, Locale.class, type, coder);
        fail("a Java type registered twice");
      } catch (SoapCoderException expected) {
      }
      ISoapCoder soap = new SoapCoder();
      byte[] b = soap.encodeToBytes(IDataFactory.create(new Object[][] { { "lang", Locale.CANADA_FRENCH } }));
      // The element carries the new type's QName, with a generated prefix bound to urn:test, and
      // the tag as its text.
      assertTrue(new String(b, "UTF-8").contains(":locale\" xmlns:sc1=\"urn:test\">fr-CA</lang>"));
      IData back = soap.decodeFromBytes(b);
      // Decoding finds the coder through that schema type and rebuilds an equal Locale.
      assertEquals(Locale.CANADA_FRENCH, IDataUtil.get(back.getCursor(), "lang"));
    } finally {
      EncodingRegistrar.unregister(SoapConstants.SOAP_ENCODING_11_NS, Locale.class);
    }
    try {
      // This throws because unregistering the Java type already removed the schema-type entry as
      // well.
      EncodingRegistrar.unregister(SoapConstants.SOAP_ENCODING_11_NS, type);
      fail("unregistering a Java type removes its schema type too");
    } catch (SoapCoderException expected) {
    }
  }

  @Test
  public void mainsShowTheDuplicateRules() throws Exception {
    PrintStream old = System.err;
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    // Both mains write to standard error, captured here in UTF-8 and checked for the three
    // duplicate rules.
    System.setErr(new PrintStream(err, true, "UTF-8"));
    try {
      EncodingStyles.main(new String[0]);
      EncodingRegistry.main(new String[0]);
    } finally {
      System.setErr(old);
    }
    String text = err.toString("UTF-8");
    assertTrue(text, text.contains("encoding style already exists"));
    assertTrue(text, text.contains("Java type already exists"));
    assertTrue(text, text.contains("Schema type already exists"));
  }

  @Test
  public void parsesArrayTypeNotation() throws Exception {
    // The xsd prefix is declared on the element so that parse can resolve "xsd:string" against it.
    Document doc = new Document("<a xmlns:xsd=\"" + XSD + "\"/>", null, null, false, true);
    // "xsd:string[2,3]" gives item type xsd:string and the two dimensions 2 and 3.
    ArrayType type = ArrayTypeParser.parse(SoapConstants.SOAP_ENCODING_11_NS, "xsd:string[2,3]", (com.wm.lang.xml.ElementNode) doc.getFirstElement());
    assertEquals(QName.create(XSD, "string"), type.getItemType());
    assertArrayEquals(new int[] { 2, 3 }, type.getDimensions());
    // Reads a bracketed position into its indices.
    assertArrayEquals(new int[] { 1, 0 }, ArrayTypeParser.parseArrayPoint("[1,0]"));
    try {
      // A type without brackets has no dimensions and is refused with an unchecked exception.
      ArrayTypeParser.parse(SoapConstants.SOAP_ENCODING_11_NS, "xsd:string", (com.wm.lang.xml.ElementNode) doc.getFirstElement());
      fail("no dimensions");
    } catch (SoapCoderRuntimeException expected) {
    }
  }
}
