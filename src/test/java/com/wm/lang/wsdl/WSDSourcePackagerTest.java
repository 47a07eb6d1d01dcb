/*
 * Writes small WSDL and XSD files into a temporary folder, packages them with
 * WSDSourcePackager.build, and checks the record it returns and the schema sources getXSDArray
 * pulls from that record. The tests cover a WSDL that imports a schema, refusal of a plain schema
 * as root and of redefine, two WSDLs that import each other, an imported WSDL with two schemas,
 * and the built-in WSDL schema. The package record is an IData read through cursors under keys
 * such as url, import-wsd and type-xsd.
 */
package com.wm.lang.wsdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.schema.xsd.XSDSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WSDSourcePackagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The schema that is imported: a global order element of complex type Order, which has one
     * string child, all in its own target namespace.
     */
    static final String TYPES = "<xsd:schema xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:t='urn:types'"
        + " targetNamespace='urn:types'><xsd:element name='order' type='t:Order'/>"
        + "<xsd:complexType name='Order'><xsd:sequence><xsd:element name='id' type='xsd:string'/>"
        + "</xsd:sequence></xsd:complexType></xsd:schema>";

    /**
     * Builds a WSDL whose types section holds one schema with the given body. The t prefix is
     * declared on definitions and not on the inner schema, and the message parts refer to an
     * element and to two simple types.
     */
    static String wsdl(String schemaBody) {
        return "<wsdl:definitions name='Shop' targetNamespace='urn:shop' xmlns:wsdl='http://schemas.xmlsoap.org/wsdl/'"
            + " xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/' xmlns:tns='urn:shop' xmlns:t='urn:types'"
            + " xmlns:xsd='http://www.w3.org/2001/XMLSchema'>"
            + "<wsdl:types><xsd:schema targetNamespace='urn:shop'>" + schemaBody + "</xsd:schema></wsdl:types>"
            + "<wsdl:message name='PlaceIn'><wsdl:part name='body' element='t:order'/></wsdl:message>"
            + "<wsdl:message name='PlaceOut'><wsdl:part name='id' type='xsd:string'/><wsdl:part name='qty' type='xsd:int'/></wsdl:message>"
            + "</wsdl:definitions>";
    }

    /**
     * Imports types.xsd by relative location, so it resolves only when write has put that file
     * beside the WSDL.
     */
    static final String IMPORT = "<xsd:import namespace='urn:types' schemaLocation='types.xsd'/>"
        + "<xsd:element name='ack' type='xsd:string'/>";

    /** Writes the WSDL and its schema into the folder and gives the WSDL's URL. */
    static String write(File dir, String wsdl) throws Exception {
        // Both file names are fixed, so a second call in one test overwrites the first pair.
        save(new File(dir, "types.xsd"), TYPES);
        File f = new File(dir, "shop.wsdl");
        save(f, wsdl);
        return f.toURI().toString();
    }

    static void save(File f, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void packagesWsdlWithTheSchemaItImports() throws Exception {
        String url = write(tmp.getRoot(), wsdl(IMPORT));
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            // main prints numbered section markers; its output is checked for the WSDL URL and for
            // the imported schema's file name and content.
            WSDSourcePackager.main(new String[] { url });
        } finally {
            System.setOut(old);
        }
        String out = buf.toString("UTF-8");
        assertTrue(out, out.startsWith("-----1-------") && out.contains("url=" + url));
        assertTrue(out, out.contains("-----3.3.1----") && out.contains("types.xsd") && out.contains("name=\"Order\""));

        IData[] xsds = WSDSourcePackager.getXSDArray(WSDSourcePackager.build(url));
        // the types section, the imported schema and the built-in SOAP encoding schema
        assertEquals(3, xsds.length);
        // The types section comes first under the WSDL's own URL, and its text has gained the t
        // prefix declaration from the enclosing definitions.
        assertEquals(url, ((XSDSource) xsds[0]).getURL());
        assertTrue(((XSDSource) xsds[0]).getSource().contains("xmlns:t=\"urn:types\""));
        // The imported schema comes second, under its resolved file URL.
        assertTrue(((XSDSource) xsds[1]).getURL().endsWith("/types.xsd"));
        assertEquals("http://schemas.xmlsoap.org/soap/encoding/", ((XSDSource) xsds[2]).getNamespace());
        // makeItSimple gives as many entries as getXSDArray for the same package.
        assertEquals(3, WSDSourcePackager.makeItSimple(WSDSourcePackager.build(url)).length);
    }

    @Test
    public void refusesSchemaAsRootAndRedefine() throws Exception {
        File types = new File(tmp.getRoot(), "types.xsd");
        save(types, TYPES);
        try {
            // A plain schema file given as the root must be refused by build itself.
            WSDSourcePackager.build(types.toURI().toString());
            fail();
        } catch (WSDException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("not a valid web service description"));
        }
        // redefine in the types section passes build and is refused only when the schema array is
        // pulled.
        String url = write(tmp.getRoot(), wsdl("<xsd:redefine schemaLocation='types.xsd'/>"));
        IData wsd = WSDSourcePackager.build(url);
        try {
            WSDSourcePackager.getXSDArray(wsd);
            fail();
        } catch (WSDException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("redefine"));
        }
    }

    /** A WSDL that only imports the WSDL at the given location. */
    static String importing(String location) {
        // The location is a bare file name, resolved beside the importing file.
        return "<wsdl:definitions targetNamespace='urn:shop' xmlns:wsdl='http://schemas.xmlsoap.org/wsdl/'>"
            + "<wsdl:import namespace='urn:other' location='" + location + "'/></wsdl:definitions>";
    }

    @Test
    public void wsdlsImportingEachOtherAreFetchedOnceEach() throws Exception {
        File a = new File(tmp.getRoot(), "a.wsdl");
        save(a, importing("b.wsdl"));
        save(new File(tmp.getRoot(), "b.wsdl"), importing("a.wsdl"));
        // a imports b and b imports a; the chain stops at the second a, whose record keeps its url
        // but carries no import-wsd.
        IData wsd = WSDSourcePackager.build(a.toURI().toString());
        IData b = (IData) IDataUtil.get(wsd.getCursor(), "import-wsd");
        IData again = (IData) IDataUtil.get(b.getCursor(), "import-wsd");
        assertTrue(IDataUtil.getString(again.getCursor(), "url").endsWith("/a.wsdl"));
        assertNull(IDataUtil.get(again.getCursor(), "import-wsd"));
    }

    @Test
    public void importedWsdlGivesEveryOneOfItsSchemas() throws Exception {
        // A WSDL whose types section holds two schemas in different namespaces, reached only
        // through the import in top.wsdl.
        save(new File(tmp.getRoot(), "parts.wsdl"), "<wsdl:definitions targetNamespace='urn:parts'"
            + " xmlns:wsdl='http://schemas.xmlsoap.org/wsdl/' xmlns:xsd='http://www.w3.org/2001/XMLSchema'><wsdl:types>"
            + "<xsd:schema targetNamespace='urn:a'><xsd:element name='a' type='xsd:string'/></xsd:schema>"
            + "<xsd:schema targetNamespace='urn:b'><xsd:element name='b' type='xsd:string'/></xsd:schema>"
            + "</wsdl:types></wsdl:definitions>");
        File top = new File(tmp.getRoot(), "top.wsdl");
        save(top, importing("parts.wsdl"));
        IData[] xsds = WSDSourcePackager.getXSDArray(WSDSourcePackager.build(top.toURI().toString()));
        // both schemas of the imported WSDL and the built-in SOAP encoding schema
        assertEquals(3, xsds.length);
        // Both schemas come back in the order they appear in the imported types section.
        assertTrue(((XSDSource) xsds[0]).getSource().contains("urn:a"));
        assertTrue(((XSDSource) xsds[1]).getSource().contains("urn:b"));
    }

    @Test
    public void builtInWsdlSchemaIsWellFormed() throws Exception {
        // A hand-built package holding only a type-xsd entry, whose url is the WSDL namespace.
        IData wsd = IDataFactory.create();
        IData type = IDataFactory.create();
        IDataUtil.put(type.getCursor(), "url", "http://schemas.xmlsoap.org/wsdl/");
        IDataUtil.put(type.getCursor(), "source", "<schema/>");
        IDataUtil.put(wsd.getCursor(), "type-xsd", type);
        // Only the two built-in schemas come back, so the type-xsd source given here is not among
        // them.
        IData[] xsds = WSDSourcePackager.getXSDArray(wsd);
        // the built-in SOAP encoding schema and the built-in WSDL schema
        assertEquals(2, xsds.length);
        XSDSource wsdl = (XSDSource) xsds[1];
        assertEquals("http://schemas.xmlsoap.org/wsdl/", wsdl.getNamespace());
        // The built-in WSDL schema text must parse with a namespace-aware parser, so any parse
        // exception fails the test.
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.newDocumentBuilder().parse(new ByteArrayInputStream(wsdl.getSource().getBytes("UTF-8")));
    }
}
