/*
 * Compiles XML Schema text written to a temporary folder and checks the result either by
 * validating documents against it or by probing the compiled types directly. Most tests compile
 * into their own InMemoryNamespace; a few use the shared simulator namespace or compile into
 * transient schemas. The validate helper turns a validation result into either the word valid or
 * the listed errors, which tests then search for error codes and paths. Other tests cover include,
 * older draft schema namespaces, compile errors, and a namespace that refuses to register the
 * schema.
 */
package com.wm.lang.schema.xsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.wm.lang.ns.InMemoryNamespace;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.schema.ComplexType;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.Validator;
import com.wm.lang.schema.gen.DTDCompiler;
import com.wm.lang.schema.datatype.WmList;
import com.wm.lang.schema.datatype.WmUnion;
import com.wm.lang.schema.dummyWorkSpace;
import com.wm.lang.schema.sim.DNamespace;
import com.wm.lang.xml.Document;
import com.wm.util.QName;
import com.wm.util.Values;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XSDCompilerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes UTF-8 text into the temporary folder and returns the file URI, the form that
     * XSDSourceBuilder.build is given throughout.
     */
    String write(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return f.toURI().toString();
    }

    /**
     * Compiles into the shared simulator namespace rather than a test's own one, with the same
     * three flags as every other compile call here.
     */
    Values compile(String url, String name) throws Exception {
        return XSDCompiler.compile(DNamespace.current(), null, NSName.create(name),
            (XSDSource[])XSDSourceBuilder.build(url), false, false, true);
    }

    /** Compiles the schema into ns and validates the document against it, reporting every error. */
    static String validate(InMemoryNamespace ns, Values compiled, String name, String xml) throws Exception {
        // A failed compile stops the test here, with the compile result as the message, before any
        // lookup of a node that was never made.
        assertTrue(compiled.toString(), compiled.getBoolean("isSuccessful"));
        // The schema node is looked up by name in ns, so the name must match the one used for
        // compiling.
        Validator validator = Validator.create(new Document(xml, null, null, true, true), ns.getNode(NSName.create(name)));
        validator.setNamespace(ns);
        validator.setMaximumErrors(-1);
        Values result = Values.use(validator.validate());
        // Errors are listed through their toString, which is why tests search for a path followed
        // by errorCode=.
        return result.getBoolean("isValid") ? "valid" : java.util.Arrays.asList(result.getValuesArray("errors")).toString();
    }

    @Test
    public void validatesBuiltInTypesOfXsdAndDtdThroughTheShippedDatatypes() throws Exception {
        InMemoryNamespace ns = new InMemoryNamespace();
        // Each child and the attribute use a different built-in type, so one document checks int,
        // positiveInteger, date and ID together.
        String url = write("po.xsd", "<xsd:schema xmlns:xsd='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:po'>"
            + "<xsd:element name='po'><xsd:complexType><xsd:sequence><xsd:element name='qty' type='xsd:int'/>"
            + "<xsd:element name='n' type='xsd:positiveInteger'/><xsd:element name='due' type='xsd:date'/></xsd:sequence>"
            + "<xsd:attribute name='id' type='xsd:ID'/></xsd:complexType></xsd:element></xsd:schema>");
        Values compiled = XSDCompiler.compile(ns, null, NSName.create("xsdtest:po"), (XSDSource[])XSDSourceBuilder.build(url), false, false, true);
        assertEquals("valid", validate(ns, compiled, "xsdtest:po",
            "<p:po xmlns:p='urn:po' id='a1'><qty>15</qty><n>3</n><due>2024-02-29</due></p:po>"));
        // Each value is bad in its own way: a decimal for int, a negative for positiveInteger, a
        // day that does not exist, and an ID holding a space. All four must be reported, each
        // under its own path.
        String errors = validate(ns, compiled, "xsdtest:po",
            "<p:po xmlns:p='urn:po' id='a 1'><qty>1.5</qty><n>-3</n><due>2023-02-30</due></p:po>");
        assertTrue(errors, errors.contains("/po/qty, errorCode=DT-007") && errors.contains("/po/n, errorCode=DT-008")
            && errors.contains("/po/due, errorCode=DT-001") && errors.contains("/po/@id, errorCode=DT-012"));

        // The DTD is compiled into the same ns and validated against its own document text, so its
        // ID attribute is checked by the same shipped datatypes.
        String dtd = "<!DOCTYPE doc [<!ELEMENT doc (#PCDATA)><!ATTLIST doc key ID #REQUIRED>]><doc key='k1'>x</doc>";
        assertEquals("valid", validate(ns, DTDCompiler.compile(ns, null, NSName.create("xsdtest:doc"), null, dtd), "xsdtest:doc", dtd));
    }

    @Test
    public void idTypesTakeNCNamesOnlyInEachSchemaNamespace() throws Exception {
        InMemoryNamespace ns = new InMemoryNamespace();
        // No target namespace, so the element and its attributes are unqualified and paths start
        // at /e.
        String url = write("ids.xsd", "<xsd:schema xmlns:xsd='http://www.w3.org/2001/XMLSchema'><xsd:element name='e'>"
            + "<xsd:complexType><xsd:attribute name='id' type='xsd:ID'/><xsd:attribute name='refs' type='xsd:IDREFS'/>"
            + "</xsd:complexType></xsd:element></xsd:schema>");
        Values compiled = XSDCompiler.compile(ns, null, NSName.create("xsdtest:ids"), (XSDSource[])XSDSourceBuilder.build(url), false, false, true);
        assertEquals("valid", validate(ns, compiled, "xsdtest:ids", "<e id='a1' refs='a1 b_2'/>"));
        // A colon makes the value no NCName; IDREFS checks each listed entry, so one bad entry out
        // of two fails the whole attribute.
        assertTrue(validate(ns, compiled, "xsdtest:ids", "<e id='a:b'/>").contains("/e/@id, errorCode=DT-012"));
        assertTrue(validate(ns, compiled, "xsdtest:ids", "<e refs='a1 a:b'/>").contains("/e/@refs, errorCode=DT-012"));
        // The two older draft datatype schemas are fetched from the same ns, and their ID type
        // must likewise take an NCName and refuse one with a space or a leading digit.
        for (String node : new String[] {"pub.schema.w3c.oct_2000:datatypes", "pub.schema.w3c.april_2000:datatypes"}) {
            SimpleType id = ((NSSchema)ns.getNode(NSName.create(node))).getSimpleType("ID");
            assertTrue(node, id.validate("a1", new dummyWorkSpace()));
            assertFalse(node, id.validate("a b", new dummyWorkSpace()) || id.validate("1a", new dummyWorkSpace()));
        }
    }

    @Test
    public void allGroupTakesItsChildrenInAnyOrderEachOnce() throws Exception {
        InMemoryNamespace ns = new InMemoryNamespace();
        // In an all group each child appears at most once, in any order; b is optional while a and
        // c are required.
        String url = write("all.xsd", "<xsd:schema xmlns:xsd='http://www.w3.org/2001/XMLSchema'>"
            + "<xsd:element name='r'><xsd:complexType><xsd:all><xsd:element name='a' type='xsd:string'/>"
            + "<xsd:element name='b' type='xsd:string' minOccurs='0'/><xsd:element name='c' type='xsd:string'/>"
            + "</xsd:all></xsd:complexType></xsd:element></xsd:schema>");
        Values compiled = XSDCompiler.compile(ns, null, NSName.create("xsdtest:all"), (XSDSource[])XSDSourceBuilder.build(url), false, false, true);
        // Reordered children pass, and so does leaving out the optional b.
        assertEquals("valid", validate(ns, compiled, "xsdtest:all", "<r><c/><b/><a/></r>"));
        assertEquals("valid", validate(ns, compiled, "xsdtest:all", "<r><c/><a/></r>"));
        String repeat = validate(ns, compiled, "xsdtest:all", "<r><a/><c/><a/></r>");
        // The repeated a must be reported with NV-009 and its position in the message.
        assertTrue(repeat, repeat.contains("NV-009") && repeat.contains("position 2"));
        // Missing the required a, or having no children at all, gives the same code.
        assertTrue(validate(ns, compiled, "xsdtest:all", "<r><c/></r>").contains("NV-009"));
        assertTrue(validate(ns, compiled, "xsdtest:all", "<r/>").contains("NV-009"));
    }

    @Test
    public void anyTypeElementTakesTextChildrenAndAttributes() throws Exception {
        InMemoryNamespace ns = new InMemoryNamespace();
        // anyType sets no limit on content, so mixed text, nested undeclared elements and an
        // undeclared attribute all pass.
        String url = write("any.xsd", "<xsd:schema xmlns:xsd='http://www.w3.org/2001/XMLSchema'>"
            + "<xsd:element name='r' type='xsd:anyType'/></xsd:schema>");
        Values compiled = XSDCompiler.compile(ns, null, NSName.create("xsdtest:any"), (XSDSource[])XSDSourceBuilder.build(url), false, false, true);
        assertEquals("valid", validate(ns, compiled, "xsdtest:any", "<r a='1'>text<b><c/></b>more</r>"));
    }

    @Test
    public void compilesSchemaWithIncludeAndPrintsItsSources() throws Exception {
        // types.xsd has the same target namespace as main.xsd, as include requires; its Code type
        // is a string of exactly three characters.
        write("types.xsd", "<xsd:schema xmlns:xsd='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:x'>"
            + "<xsd:simpleType name='Code'><xsd:restriction base='xsd:string'><xsd:length value='3'/>"
            + "</xsd:restriction></xsd:simpleType></xsd:schema>");
        String url = write("main.xsd", "<xsd:schema xmlns:xsd='http://www.w3.org/2001/XMLSchema' "
            + "xmlns:x='urn:x' targetNamespace='urn:x'><xsd:include schemaLocation='types.xsd'/>"
            + "<xsd:element name='doc'><xsd:complexType><xsd:sequence>"
            + "<xsd:element name='code' type='x:Code' maxOccurs='unbounded'/></xsd:sequence>"
            + "<xsd:attribute name='n' type='x:Code'/></xsd:complexType></xsd:element></xsd:schema>");

        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // XSDSourceBuilder.main prints what it gathered, so output is captured, and restored in
        // finally, to check that both files were read.
        System.setOut(new PrintStream(buf, true));
        try {
            XSDSourceBuilder.main(new String[] {url});
        } finally {
            System.setOut(out);
        }
        assertTrue(buf.toString(), buf.toString().contains("types.xsd") && buf.toString().contains("main.xsd"));

        // compile rebuilds the sources from the URL and registers the schema in the shared
        // simulator namespace, where it is then fetched by name.
        Values result = compile(url, "xsdtest:main");
        assertTrue(result.toString(), result.getBoolean("isSuccessful"));
        NSSchema schema = (NSSchema)DNamespace.current().getNode(NSName.create("xsdtest:main"));
        assertEquals("urn:x", schema.getTargetNamespace());
        ComplexType doc = (ComplexType)schema.getElement("doc").getType();
        // code is found under no namespace although the schema has a target namespace, since local
        // elements are unqualified unless the schema says otherwise.
        assertNotNull(doc.getElement(QName.create((String)null, "code")));
        SimpleType code = schema.getSimpleType("Code");
        assertTrue(code.validate("abc", new dummyWorkSpace()));
        assertFalse(code.validate("abcd", new dummyWorkSpace()));
        // Code restricts xsd:string, so it must count as validly derived from string in the XML
        // Schema namespace.
        assertTrue(code.isValidlyDerivedFrom(QName.create("http://www.w3.org/2001/XMLSchema", "string")));
    }

    @Test
    public void compilesDraftNamespacesIntoTransientSchemas() throws Exception {
        // This older draft syntax puts base on simpleType itself with facets directly inside, and
        // lets a complexType hold elements with no sequence around them.
        String url1999 = write("old.xsd", "<schema xmlns='http://www.w3.org/1999/XMLSchema' xmlns:o='urn:old' targetNamespace='urn:old'>"
            + "<simpleType name='Small' base='integer'><maxInclusive value='9'/></simpleType>"
            + "<element name='n' type='string'/><complexType name='T'><element ref='o:n'/>"
            + "<element name='m'><simpleType base='string'/></element></complexType></schema>");
        // This form returns the schemas themselves instead of a result record; one target
        // namespace gives one schema.
        NSSchema[] old = XSDCompiler.compileIntoTransientSchemas(DNamespace.current(), url1999);
        assertEquals(1, old.length);
        assertTrue(old[0].getSimpleType("Small").validate("9", new dummyWorkSpace()));
        // Ten is one past the bound of nine, so it must fail.
        assertFalse(old[0].getSimpleType("Small").validate("10", new dummyWorkSpace()));
        ComplexType t = old[0].getComplexType("T");
        // A ref keeps the referenced element's namespace, while the local m stays unqualified.
        assertNotNull(t.getElement(QName.create("urn:old", "n")));
        assertNotNull(t.getElement(QName.create((String)null, "m")));

        // A second draft namespace, using a named group, a choice holding a group reference and a
        // wildcard, and list and union simple types.
        String url2000 = write("cr.xsd", "<xsd:schema xmlns:xsd='http://www.w3.org/2000/10/XMLSchema' "
            + "xmlns:c='urn:cr' targetNamespace='urn:cr'>"
            + "<xsd:group name='g'><xsd:sequence><xsd:element name='a' type='xsd:string'/></xsd:sequence></xsd:group>"
            + "<xsd:complexType name='T'><xsd:choice><xsd:group ref='c:g'/><xsd:any/></xsd:choice></xsd:complexType>"
            + "<xsd:simpleType name='L'><xsd:list itemType='xsd:string'/></xsd:simpleType>"
            + "<xsd:simpleType name='U'><xsd:union memberTypes='xsd:integer c:L'/></xsd:simpleType></xsd:schema>");
        NSSchema[] cr = XSDCompiler.compileIntoTransientSchemas(DNamespace.current(), url2000);
        // L and U must compile to the list and union datatype classes, U taking the list L as one
        // of its members.
        assertTrue(cr[0].getSimpleType("L") instanceof WmList);
        assertTrue(cr[0].getSimpleType("U") instanceof WmUnion);
        // The group's element a is found directly on T, so the group reference is expanded in
        // place.
        assertNotNull(((ComplexType)cr[0].getComplexType("T")).getElement(QName.create((String)null, "a")));
    }

    @Test
    public void reportsUndefinedTypesAndBadFacets() throws Exception {
        // Two separate faults in one file, a type that is never defined and totalDigits on a
        // string base, and both must be reported in one result.
        String url = write("bad.xsd", "<xsd:schema xmlns:xsd='http://www.w3.org/2001/XMLSchema'>"
            + "<xsd:element name='e' type='nowhere'/>"
            + "<xsd:simpleType name='S'><xsd:restriction base='xsd:string'><xsd:totalDigits value='2'/>"
            + "</xsd:restriction></xsd:simpleType></xsd:schema>");
        // This form returns a result record with isSuccessful and errors, unlike the
        // array-returning one.
        Values result = XSDCompiler.compileIntoTransientSchemas2(DNamespace.current(), url);
        assertFalse(result.getBoolean("isSuccessful"));
        String errors = java.util.Arrays.asList(result.getValuesArray("errors")).toString();
        assertTrue(errors, errors.contains("XSDC-003") && errors.contains("XSDC-008"));
    }

    @Test
    public void reportsBadOccurrenceAndSimpleRestrictionOfAComplexBase() throws Exception {
        // The same bad file is compiled under the final and one draft namespace, and both runs
        // must report the same errors.
        for (String ns : new String[] {"2001", "2000/10"}) {
            // A word for minOccurs, a simple restriction of the complex anyType, and a base that
            // is never defined; each pass overwrites the same file.
            String url = write("occ.xsd", "<xsd:schema xmlns:xsd='http://www.w3.org/" + ns + "/XMLSchema'>"
                + "<xsd:complexType name='T'><xsd:sequence><xsd:element name='a' type='xsd:string' minOccurs='one'/>"
                + "</xsd:sequence></xsd:complexType>"
                + "<xsd:simpleType name='S'><xsd:restriction base='xsd:anyType'><xsd:maxLength value='3'/>"
                + "</xsd:restriction></xsd:simpleType>"
                + "<xsd:simpleType name='U'><xsd:restriction base='nowhere'/></xsd:simpleType></xsd:schema>");
            Values result = XSDCompiler.compileIntoTransientSchemas2(DNamespace.current(), url);
            String errors = java.util.Arrays.asList(result.getValuesArray("errors")).toString();
            // anyType, which is in the schema namespace, is reported as a missing built-in, but
            // the undefined unprefixed base must come out under another code and never as a
            // missing built-in.
            assertTrue(errors, errors.contains("XSDC-012") && errors.contains("Missing built-in type: xsd:anyType")
                && errors.contains("XSDC-005") && !errors.contains("Missing built-in type: nowhere"));
        }
    }

    @Test
    public void reportsFailureWhenACompiledSchemaCannotBeRegistered() throws Exception {
        // registerSchema always throws here, to check that the compiler puts the failure into its
        // result instead of letting the exception through.
        InMemoryNamespace ns = new InMemoryNamespace() {
            public boolean registerSchema(NSSchema schema) throws NSException {
                throw new NSException("Node already exists: " + schema.getNSName());
            }
        };
        String url = write("taken.xsd", "<xsd:schema xmlns:xsd='http://www.w3.org/2001/XMLSchema'>"
            + "<xsd:element name='e' type='xsd:string'/></xsd:schema>");
        Values result = XSDCompiler.compile(ns, null, NSName.create("xsdtest:taken"), (XSDSource[])XSDSourceBuilder.build(url), false, false, true);
        assertFalse(result.getBoolean("isSuccessful"));
        String errors = java.util.Arrays.asList(result.getValuesArray("errors")).toString();
        // The exception message, with the schema's name, must reach the errors list.
        assertTrue(errors, errors.contains("Node already exists: xsdtest:taken"));
    }
}
