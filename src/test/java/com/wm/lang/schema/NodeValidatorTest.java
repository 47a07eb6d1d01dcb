/*
 * Tests element validation of parsed XML against schemas compiled into the shared current
 * namespace. A class-level setup registers a string type under the XML Schema namespace. Each test
 * then writes schema text to a temporary file and compiles it with XSDCompiler under its own node
 * name and target namespace. It then calls validate, which builds a NodeValidator on the document
 * root with that namespace and -1 as the error limit. The returned Values carry an isValid flag
 * and an errors array; errors renders the array as text so tests can match error codes and paths
 * in it.
 */
package com.wm.lang.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.schema.sim.DNamespace;
import com.wm.lang.schema.xsd.XSDCompiler;
import com.wm.lang.schema.xsd.XSDSource;
import com.wm.lang.schema.xsd.XSDSourceBuilder;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNode;
import com.wm.util.Values;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NodeValidatorTest {
    /**
     * Gives each test a fresh temporary directory for the schema files it writes; JUnit removes it
     * after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The built-in types that references to the XML Schema namespace resolve to. */
    @BeforeClass
    public static void registerBuiltIns() throws Exception {
        // Static setup runs once before any test, so this string type is in place when the schemas
        // below refer to xsd:string.
        NSSchema builtIns = NSSchema.create(DNamespace.current(), null, NSName.create("nvtest:datatypes"));
        // Setting the target namespace to the XML Schema namespace lets qualified names such as
        // xsd:string resolve to the types held by this node.
        builtIns.setTargetNamespace("http://www.w3.org/2001/XMLSchema");
        SimpleType string = com.wm.lang.schema.datatypev2.Datatype.create("string");
        string.setName("string");
        builtIns.put(string);
        // Registering the node in the shared current namespace makes it visible to every later
        // compile and validation in this class.
        DNamespace.current().putNode(builtIns);
    }

    /**
     * Parses the text into a Document and validates its first element against the current
     * namespace. The limit of -1 is passed so that one document can yield the several errors the
     * tests check for.
     */
    Values validate(String xml) throws Exception {
        Document doc = new Document(xml, null, null, true, true);
        NodeValidator validator = new NodeValidator((ElementNode)doc.getFirstElement());
        validator.setNamespace(DNamespace.current());
        validator.setMaximumErrors(-1);
        return (Values)validator.validate();
    }

    /**
     * Joins the errors array into one string so tests can search it with contains for fragments
     * like pathName=/order/item, errorCode=DT-010.
     */
    String errors(Values result) {
        return java.util.Arrays.asList(result.getValuesArray("errors")).toString();
    }

    @Test
    public void validatesDocumentsAgainstRegisteredSchemaOfTheirNamespace() throws Exception {
        // The compiler reads sources by URI, so the schema text is written to a temporary file
        // first.
        File xsd = tmp.newFile("po.xsd");
        FileOutputStream out = new FileOutputStream(xsd);
        out.write(("<xsd:schema xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:p='urn:nv' "
            + "targetNamespace='urn:nv' elementFormDefault='qualified'>"
            + "<xsd:element name='order'><xsd:complexType><xsd:sequence>"
            + "<xsd:element name='item' type='p:Qty' maxOccurs='unbounded'/>"
            + "<xsd:element name='note' type='xsd:string' minOccurs='0'/></xsd:sequence>"
            + "<xsd:attribute name='id' type='xsd:string' use='required'/></xsd:complexType></xsd:element>"
            + "<xsd:simpleType name='Qty'><xsd:restriction base='xsd:decimal'><xsd:maxInclusive value='10'/>"
            + "</xsd:restriction></xsd:simpleType></xsd:schema>").getBytes("UTF-8"));
        out.close();
        Values compiled = XSDCompiler.compile(DNamespace.current(), null, NSName.create("nvtest:po"),
            (XSDSource[])XSDSourceBuilder.build(xsd.toURI().toString()), false, false, true);
        assertTrue(compiled.toString(), compiled.getBoolean("isSuccessful"));

        // Valid case: id is present, both item values 3 and 4.5 are within maxInclusive 10, and
        // the optional note follows the items.
        Values good = validate("<order xmlns='urn:nv' id='1'><item>3</item><item>4.5</item><note>x</note></order>");
        assertEquals("true", good.getString("isValid"));

        // Invalid in four ways: the required id is missing, item 30 exceeds 10, an item follows
        // note against the sequence order, and extra is not declared.
        Values bad = validate("<order xmlns='urn:nv'><item>30</item><note>x</note><item>1</item><extra/></order>");
        assertEquals("false", bad.getString("isValid"));
        String errors = errors(bad);
        // Only the maxInclusive error is tied to a path here; NV-009 and NV-007 need only appear
        // somewhere in the list.
        assertTrue(errors, errors.contains("errorCode=NV-009") && errors.contains("errorCode=NV-007")
            && errors.contains("pathName=/order/item, errorCode=DT-010")
            && errors.contains("Value is greater than maxInclusive"));
    }

    @Test
    public void reportsElementsNoSchemaDeclares() throws Exception {
        // No schema compiled here has target namespace urn:nowhere, and the test expects such a
        // root to be reported invalid.
        Values result = validate("<unknown xmlns='urn:nowhere'/>");
        assertEquals("false", result.getString("isValid"));
    }

    /** Compiles the schema text under the given node name into the current namespace. */
    NSSchema compile(String name, String schema) throws Exception {
        File xsd = tmp.newFile();
        FileOutputStream out = new FileOutputStream(xsd);
        out.write(schema.getBytes("UTF-8"));
        out.close();
        Values compiled = XSDCompiler.compile(DNamespace.current(), null, NSName.create(name),
            (XSDSource[])XSDSourceBuilder.build(xsd.toURI().toString()), false, false, true);
        assertTrue(compiled.toString(), compiled.getBoolean("isSuccessful"));
        // Reads the compiled node back by the same name so callers can inspect its declarations.
        return (NSSchema)DNamespace.current().getNode(NSName.create(name));
    }

    @Test
    public void reportsChildrenOfSimpleElementOnce() throws Exception {
        // code has the simple type xsd:string, so the child element b is content that a simple
        // element may not have.
        compile("nvtest:simple", "<xsd:schema xmlns:xsd='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:nv5'>"
            + "<xsd:element name='code' type='xsd:string'/></xsd:schema>");
        String errors = errors(validate("<code xmlns='urn:nv5'><b/></code>"));
        assertTrue(errors, errors.contains("NV-005"));
        // indexOf equals lastIndexOf only when NV-005 occurs exactly once, so this fails if the
        // same child is reported twice.
        assertEquals(errors, errors.indexOf("NV-005"), errors.lastIndexOf("NV-005"));
    }

    @Test
    public void clonesElementDeclarations() throws Exception {
        NSSchema schema = compile("nvtest:clone", "<xsd:schema xmlns:xsd='http://www.w3.org/2001/XMLSchema' "
            + "targetNamespace='urn:nv6'><xsd:element name='code' type='xsd:string'/></xsd:schema>");
        WmElement copy = (WmElement)schema.getElement("code").deepClone();
        assertEquals("code", copy.getName());
    }
}
