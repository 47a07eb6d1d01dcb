/*
 * Tests XSDGenerator, which writes XML Schema text for document types, signatures and messages.
 * Most tests compile the output back with XSDCompiler into the same namespace. The order helper
 * builds a record with a pattern-restricted field, an @-prefixed field and a nested repeated
 * record. Tests check substrings of the source, that it compiles and declares the expected
 * elements, and how a missing or unwritable input is reported.
 */
package com.wm.lang.wsdl.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.InMemoryNamespace;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.SimpleTypeUtil;
import com.wm.lang.schema.datatypev2.Constraint;
import com.wm.lang.schema.xsd.XSDCompiler;
import com.wm.lang.wsdl.Message;
import com.wm.lang.wsdl.WSDException;
import com.wm.util.QName;
import com.wm.util.Values;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Locale;

import org.junit.Test;

public class XSDGeneratorTest {

    static NSRecord order(InMemoryNamespace ns) throws Exception {
        NSRecord rec = new NSRecord(ns);
        rec.setNSName(NSName.create("shop.docs:order"));
        NSField id = new NSField(ns, "id", NSField.FIELD_STRING, 0);
        SimpleType st = SimpleTypeUtil.create(ns, QName.create("http://www.w3.org/2001/XMLSchema", "string"));
        st.setConstraints(new Constraint[] { Constraint.create("pattern", new String[] { "[A-Z]+" }, false) }, Locale.ENGLISH);
        id.setContentType(st);
        rec.addField(id);
        rec.addField(new NSField(ns, "@currency", NSField.FIELD_STRING, 0));
        NSRecord line = new NSRecord(ns, "line", 1);
        line.addField(new NSField(ns, "qty", NSField.FIELD_STRING, 0));
        rec.addField(line);
        return rec;
    }

    /** Compiles a generated schema back and returns it. */
    static NSSchema compile(InMemoryNamespace ns, IData xsd) throws Exception {
        Values result = XSDCompiler.compile(ns, null, null, new IData[] { xsd }, true, false, true, Locale.ENGLISH);
        assertEquals(result.toString(), "true", result.getString("isSuccessful"));
        return ((NSSchema[]) result.get("schemaArray"))[0];
    }

    @Test
    public void writesSchemaOfRecordThatCompilesBack() throws Exception {
        InMemoryNamespace ns = new InMemoryNamespace();
        // This overload takes a pipeline and returns it with isSuccessful set and the schema data
        // stored under xsd.
        IData pipeline = XSDGenerator.generateXSD(order(ns), IDataFactory.create());
        IDataCursor c = pipeline.getCursor();
        assertEquals("true", IDataUtil.getString(c, "isSuccessful"));
        IData xsd = IDataUtil.getIData(c, "xsd");
        String source = IDataUtil.getString(xsd.getCursor(), "source");
        assertTrue(source, source.contains("<xsd:complexType name=\"order\">"));
        // A field whose name starts with @ becomes an attribute named without the @, written with
        // use required.
        assertTrue(source, source.contains("<xsd:attribute name=\"currency\" type=\"xsd:string\" use=\"required\"/>"));
        assertTrue(source, source.contains("<xsd:pattern value=\"[A-Z]+\"/>"));
        assertTrue(source, source.contains("maxOccurs=\"unbounded\""));

        // The schema declares global elements for both the record and its nested line.
        NSSchema schema = compile(ns, xsd);
        assertNotNull(schema.getElement("order"));
        assertNotNull(schema.getElement("line"));
    }

    @Test
    public void writesSimpleContentOfBodyAndAttributes() throws Exception {
        InMemoryNamespace ns = new InMemoryNamespace();
        NSRecord rec = new NSRecord(ns);
        rec.setNSName(NSName.create("shop.docs:price"));
        // A field named *body holds the element text. With an attribute beside it, the type
        // becomes simple content that extends the body's decimal type.
        NSField body = new NSField(ns, "*body", NSField.FIELD_STRING, 0);
        body.setContentType(SimpleTypeUtil.create(ns, QName.create("http://www.w3.org/2001/XMLSchema", "decimal")));
        rec.addField(body);
        rec.addField(new NSField(ns, "@unit", NSField.FIELD_STRING, 0));
        // The boolean overload returns the schema data itself, with source at its top level.
        IData result = XSDGenerator.generateXSD(rec, false);
        String source = IDataUtil.getString(result.getCursor(), "source");
        assertTrue(source, source.contains("<xsd:simpleContent>"));
        assertTrue(source, source.contains("<xsd:extension base=\"xsd:decimal\">"));
        assertTrue(source, source.contains("<xsd:attribute name=\"unit\" type=\"xsd:string\" use=\"required\"/>"));
        assertNotNull(compile(ns, result).getElement("price"));
    }

    @Test
    public void writesSchemaOfSignatureAndMessages() throws Exception {
        InMemoryNamespace ns = new InMemoryNamespace();
        NSRecord in = new NSRecord(ns, "placeInput", 0);
        in.addField(new NSField(ns, "a", NSField.FIELD_STRING, 0));
        NSRecord out = new NSRecord(ns, "placeOutput", 0);
        // Field b is created as FIELD_OBJECT and is written as xsd:anyType.
        out.addField(new NSField(ns, "b", NSField.FIELD_OBJECT, 1));
        IData result = XSDGenerator.generateXSD(new NSSignature(in, out), false);
        String source = IDataUtil.getString(result.getCursor(), "source");
        assertTrue(source, source.contains("<xsd:element name=\"b\" type=\"xsd:anyType\""));

        Message msg = Message.create(QName.create("urn:shop", "PlaceIn"), null);
        msg.setNSRecord(order(ns));
        // The messages are grouped under the name place; the element for the first message is
        // place0, its index appended to that name.
        result = XSDGenerator.generateXSD("place", new Message[] { msg });
        assertNotNull(compile(ns, result).getElement("place0"));
    }

    @Test
    public void reportsWhatCannotBeWritten() throws Exception {
        try {
            // A null record throws WSDException instead of returning an unsuccessful result.
            XSDGenerator.generateXSD(null, IDataFactory.create());
            fail();
        } catch (WSDException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Cannot find the specified Document Type"));
        }
        InMemoryNamespace ns = new InMemoryNamespace();
        NSRecord rec = order(ns);
        // Field grid is created with dimension 2. The result reports it in errors with
        // isSuccessful false, and no source is set.
        NSField table = new NSField(ns, "grid", NSField.FIELD_STRING, 2);
        table.setContentType(SimpleTypeUtil.create(ns, QName.create("http://www.w3.org/2001/XMLSchema", "int")));
        rec.addField(table);
        IData result = XSDGenerator.generateXSD(rec, false);
        IDataCursor c = result.getCursor();
        assertEquals("false", IDataUtil.getString(c, "isSuccessful"));
        assertNull(IDataUtil.getString(c, "source"));
        Values[] errors = (Values[]) IDataUtil.get(c, "errors");
        assertTrue(errors[0].getString("errorMessage").contains("Field grid is multi-dimensional"));
    }

    @Test
    public void mainNamesSimpleType() throws Exception {
        // System.out is swapped and restored in finally, so a throwing main cannot leave later
        // output going into this buffer.
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            StringSrcBuilder.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        // Only the start of what main prints is pinned, exactly as printed, including the simple
        // type name p_2.
        assertTrue(buf.toString(), buf.toString().startsWith("<xsd:simpleType name=\"p_2\"> /n "));
    }

    @Test
    public void serviceWithoutSignatureIsReportedAsMissing() throws Exception {
        InMemoryNamespace ns = new InMemoryNamespace();
        try {
            // A service created with a null signature is reported the same way as a missing
            // document type.
            XSDGenerator.generateXSD(ns.putService("shop.svc:ping", null), IDataFactory.create());
            fail();
        } catch (WSDException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Cannot find the specified Document Type"));
        }
    }

    @Test
    public void simpleTypeOfTwoFieldsWithOneNameIsWrittenOnce() throws Exception {
        InMemoryNamespace ns = new InMemoryNamespace();
        NSRecord rec = order(ns);
        // Index 2 is line, because order adds id, @currency and line in that order.
        NSRecord line = (NSRecord) rec.getFields()[2];
        NSField id = new NSField(ns, "id", NSField.FIELD_STRING, 0);
        id.setContentType(rec.getFields()[0].getContentType());
        line.addField(id);
        IData result = XSDGenerator.generateXSD(rec, false);
        String source = IDataUtil.getString(result.getCursor(), "source");
        assertEquals(source, source.indexOf("<xsd:simpleType name=\"id\""),
            source.lastIndexOf("<xsd:simpleType name=\"id\""));
        assertNotNull(compile(ns, result).getElement("order"));
    }
}
