/*
 * Builds XML Schema component trees in memory and checks the text the 1.0 coder writes for them,
 * either exactly or in part. This covers prefixes, imports, element and attribute declarations,
 * particle bounds, wildcards, unions, lists and fixed facets. A Namespaces map supplies chosen
 * prefixes, and any namespace without one gets a generated ns prefix. The last test runs two main
 * methods and scans their printed namespace=prefix pairs.
 */
package com.wm.xsd.coder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wm.lang.schema.DatatypeFactory;
import com.wm.lang.schema.SimpleTypeUtil;
import com.wm.lang.schema.datatypev2.Constraint;
import com.wm.lang.schema.datatypev2.Datatype;
import com.wm.lang.schema.datatypev2.WmList;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.xsd.component.Namespaces;
import com.wm.xsd.component.XSAttribute;
import com.wm.xsd.component.XSComplexContent;
import com.wm.xsd.component.XSComplexType;
import com.wm.xsd.component.XSComponentFactory;
import com.wm.xsd.component.XSElement;
import com.wm.xsd.component.XSElementParticle;
import com.wm.xsd.component.XSImport;
import com.wm.xsd.component.XSParticle;
import com.wm.xsd.component.XSSchema;
import com.wm.xsd.component.XSSequence;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XSDCoderTest {

  /**
   * XSD is the 2001 schema namespace. CR is the 2000/10 one, whose timeInstant the union test
   * expects written as the 2001 dateTime.
   */
  static final String XSD = "http://www.w3.org/2001/XMLSchema";
  static final String CR = "http://www.w3.org/2000/10/XMLSchema";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void writesSchemaComponentsAsXSD() throws Exception {
    // The first schema targets urn:a and imports urn:b, whose prefix b comes from the map built
    // further down.
    XSSchema schema = XSComponentFactory.createSchema("urn:a");
    XSImport imp = XSComponentFactory.createImport(Name.create("urn:b"));
    imp.setSchemaLocation("b.xsd");
    schema.addImport(imp);
    XSElement item = XSComponentFactory.createElement(0, QName.create("urn:a", "item"));
    item.setTypeDefinition(XSComponentFactory.createTypeReference(QName.create("urn:b", "Thing")));
    schema.addElementDeclaration(item);

    XSSequence sequence = XSComponentFactory.createSequence();
    // A null namespace makes name and id unqualified, so they are written with a plain name
    // attribute.
    XSElement name = XSComponentFactory.createElement(0, QName.create((String) null, "name"));
    name.setTypeDefinition(XSComponentFactory.createTypeReference(QName.create(XSD, "string")));
    XSElementParticle names = XSComponentFactory.createElementParticle(name);
    // These bounds appear as minOccurs="0" maxOccurs="unbounded". The reference particle added
    // next keeps the default bounds and writes neither.
    names.setMinOccurs(0);
    names.setMaxOccurs(XSParticle.UNBOUNDED);
    sequence.addParticle(names);
    sequence.addParticle(XSComponentFactory.createElementParticle(XSComponentFactory.createElementReference(QName.create("urn:a", "item"))));
    // The wildcard particle is written as xsd:any with processContents lax, with only its
    // maxOccurs set.
    XSElementParticle any = XSComponentFactory.createElementParticle(XSComponentFactory.createAny());
    any.setMaxOccurs(XSParticle.UNBOUNDED);
    sequence.addParticle(any);
    XSComplexContent content = XSComponentFactory.createComplexContent(sequence);
    XSAttribute id = XSComponentFactory.createAttribute(0, QName.create((String) null, "id"));
    id.setTypeDefinition(XSComponentFactory.createTypeReference(QName.create(XSD, "int")));
    // Setting required appears as use="required" on the attribute.
    id.setRequired(true);
    content.addAttributeDeclaration(id);
    XSComplexType type = XSComponentFactory.createComplexType(QName.create("urn:a", "Order"));
    type.setContentType(content);
    schema.addTypeDefinition(type);

    Namespaces ns = XSComponentFactory.createNamespaces();
    // Only urn:b gets a chosen prefix. urn:a and urn:c receive ns and ns2 in schema order, as the
    // expected text shows.
    ns.put(Name.create("urn:b"), Name.create("b"));
    IXSDCoder coder = XSDCoderFactory.create(XSDCoderFactory.VERSION_1_0);
    coder.setUseXMLDeclaration(true);
    // With the declaration on and padding 0, the expected text starts with the declaration and a
    // blank line, puts the root at column zero, and indents two spaces per nesting level.
    coder.setInitialPadding(0);
    File file = tmp.newFile("a.xsd");
    FileOutputStream out = new FileOutputStream(file);
    // Both schemas go to one stream, separated by a blank line. The empty urn:c schema still gets
    // its opening and closing tags.
    coder.encode(out, new XSSchema[] { schema, XSComponentFactory.createSchema("urn:c") }, ns);
    out.close();

    String xsd = new String(Files.readAllBytes(file.toPath()), "UTF-8");
    String expected =
        "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n\n"
      + "<xsd:schema xmlns:xsd=\"" + XSD + "\" targetNamespace=\"urn:a\" xmlns:ns=\"urn:a\" xmlns:b=\"urn:b\">\n"
      + "  <xsd:import namespace=\"urn:b\" schemaLocation=\"b.xsd\"/>\n"
      + "  <xsd:element name=\"item\" type=\"b:Thing\"/>\n"
      + "  <xsd:complexType name=\"Order\">\n"
      + "    <xsd:sequence>\n"
      + "      <xsd:element name=\"name\" type=\"xsd:string\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>\n"
      + "      <xsd:element ref=\"ns:item\"/>\n"
      + "      <xsd:any processContents=\"lax\" maxOccurs=\"unbounded\"/>\n"
      + "    </xsd:sequence>\n"
      + "    <xsd:attribute name=\"id\" type=\"xsd:int\" use=\"required\"/>\n"
      + "  </xsd:complexType>\n"
      + "</xsd:schema>\n\n"
      + "<xsd:schema xmlns:xsd=\"" + XSD + "\" targetNamespace=\"urn:c\" xmlns:ns2=\"urn:c\">\n"
      + "</xsd:schema>\n";
    // Carriage returns are stripped so the comparison holds whatever line separator the coder
    // emits.
    assertEquals(expected, xsd.replace("\r", ""));
  }

  @Test
  public void writesUnionsAndListsOfBothDatatypeVersions() throws Exception {
    XSSchema schema = XSComponentFactory.createSchema("urn:t");
    QName code = QName.create("urn:t", "Code");
    schema.addTypeDefinition(XSComponentFactory.createSimpleType(QName.create("urn:t", "U2"),
        DatatypeFactory.createUnion(Name.create(XSD), new QName[] { code, QName.create(XSD, "int") })));
    schema.addTypeDefinition(XSComponentFactory.createSimpleType(QName.create("urn:t", "U1"),
        DatatypeFactory.createUnion(Name.create(CR), new QName[] { code, QName.create(CR, "timeInstant") })));
    Datatype flag = (Datatype) SimpleTypeUtil.create(null, QName.create(XSD, "boolean"));
    // A list of the built-in boolean datatype becomes an anonymous simpleType restricting
    // xsd:boolean inside xsd:list.
    schema.addTypeDefinition(XSComponentFactory.createSimpleType(QName.create("urn:t", "L2"), new WmList(flag)));
    IXSDCoder coder = XSDCoderFactory.create(XSDCoderFactory.VERSION_1_0);
    // With pretty printing off and newlines removed, elements appear back to back, which the
    // contains checks rely on.
    coder.setMakeItPretty(false);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    coder.encode(out, schema, XSComponentFactory.createNamespaces());
    String xsd = out.toString("UTF8").replace("\n", "");
    assertTrue(xsd, xsd.contains("<xsd:simpleType name=\"U2\"><xsd:union memberTypes=\"ns:Code xsd:int\"></xsd:union></xsd:simpleType>"));
    assertTrue(xsd, xsd.contains("<xsd:simpleType name=\"U1\"><xsd:union memberTypes=\"ns:Code xsd:dateTime\"></xsd:union>"));
    assertTrue(xsd, xsd.contains("<xsd:simpleType name=\"L2\"><xsd:list><xsd:simpleType><xsd:restriction base=\"xsd:boolean\">"
        + "</xsd:restriction></xsd:simpleType></xsd:list></xsd:simpleType>"));
  }

  @Test
  public void keepsFixedOnBoundFacets() throws Exception {
    XSSchema schema = XSComponentFactory.createSchema("urn:t");
    Datatype code = (Datatype) SimpleTypeUtil.create(null, QName.create(XSD, "string"));
    // The third argument to Constraint.create marks the facet as fixed, and the coder keeps this
    // as fixed="true" on each facet element.
    code.setConstraints(new Constraint[] { Constraint.create("maxLength", new String[] { "5" }, true),
        Constraint.create("whiteSpace", new String[] { "collapse" }, true) });
    schema.addTypeDefinition(XSComponentFactory.createSimpleType(QName.create("urn:t", "Code"), code));
    IXSDCoder coder = XSDCoderFactory.create(XSDCoderFactory.VERSION_1_0);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    coder.encode(out, schema, XSComponentFactory.createNamespaces());
    String xsd = out.toString("UTF8");
    assertTrue(xsd, xsd.contains("<xsd:maxLength value=\"5\" fixed=\"true\"/>"));
    assertTrue(xsd, xsd.contains("<xsd:whiteSpace value=\"collapse\" fixed=\"true\"/>"));
  }

  @Test
  public void mainsRun() throws Exception {
    PrintStream old = System.out;
    PrintStream oldErr = System.err;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    // Both streams are captured in UTF-8 and restored in finally, so a throwing main still leaves
    // the console in place.
    System.setOut(new PrintStream(out, true, "UTF-8"));
    System.setErr(new PrintStream(err, true, "UTF-8"));
    try {
      // Stderr must stay empty, and the combined stdout of both mains must hold the xsd and xml
      // namespace=prefix pairs.
      XSDCoder.main(new String[0]);
      com.wm.xsd.component.Namespaces.main(new String[0]);
    } finally {
      System.setOut(old);
      System.setErr(oldErr);
    }
    assertEquals("", err.toString("UTF-8"));
    String text = out.toString("UTF-8");
    assertTrue(text, text.contains("http://www.w3.org/2001/XMLSchema=xsd"));
    assertTrue(text, text.contains("http://www.w3.org/XML/1998/namespace=xml"));
  }
}
