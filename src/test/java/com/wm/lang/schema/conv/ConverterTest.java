/*
 * Tests conversion of XML Schema text into record definitions (document types) and validation of
 * data against the results. Each test writes schema text to a temporary file and turns it into
 * sources. It then calls Converter.convert for a root element, or convertFromType for a named
 * type, naming the new node from the folder convtest and a name, with @ as the prefix that
 * attribute fields receive. The output is read back from the namespace, then flattened by describe
 * or checked with Validator.create to show that simple-type facets survive. Some tests write into
 * the shared current namespace, others into a fresh InMemoryNamespace per conversion.
 */
package com.wm.lang.schema.conv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.InMemoryNamespace;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.schema.Validator;
import com.wm.lang.schema.sim.DNamespace;
import com.wm.lang.schema.xsd.XSDSourceBuilder;
import com.wm.util.QName;
import com.wm.util.Values;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConverterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the schema text to a temporary file and builds the sources from that file's URI.
     */
    IData[] sources(String xsd) throws Exception {
        File f = tmp.newFile();
        FileOutputStream out = new FileOutputStream(f);
        out.write(xsd.getBytes("UTF-8"));
        out.close();
        return XSDSourceBuilder.build(f.toURI().toString());
    }

    /**
     * Renders each field as name:type followed directly by its dimension count, then ? when
     * optional, then nested record fields in braces. Fields are separated by spaces and the
     * trailing space is trimmed.
     */
    static String describe(NSRecord record) {
        StringBuffer sb = new StringBuffer();
        NSField[] fields = record.getFieldNodes();
        for (int i = 0; i < fields.length; i++) {
            sb.append(fields[i].getName()).append(':').append(fields[i].getType()).append(fields[i].getDimensions())
              .append(fields[i].isOptional() ? "?" : "");
            if (fields[i] instanceof NSRecord)
                sb.append('{').append(describe((NSRecord)fields[i])).append('}');
            sb.append(' ');
        }
        return sb.toString().trim();
    }

    /**
     * One root element order of complex type Order: repeated line elements with string simple
     * content and a unit attribute, an optional note, an optional wildcard, and a required id
     * attribute.
     */
    static final String XSD = "<xsd:schema xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:c='urn:conv' targetNamespace='urn:conv'>"
        + "<xsd:element name='order' type='c:Order'/>"
        + "<xsd:complexType name='Order'><xsd:sequence>"
        + "<xsd:element name='line' maxOccurs='unbounded'><xsd:complexType><xsd:simpleContent>"
        + "<xsd:extension base='xsd:string'><xsd:attribute name='unit' type='xsd:string'/></xsd:extension>"
        + "</xsd:simpleContent></xsd:complexType></xsd:element>"
        + "<xsd:element name='note' type='xsd:string' minOccurs='0'/><xsd:any minOccurs='0'/></xsd:sequence>"
        + "<xsd:attribute name='id' type='xsd:string' use='required'/></xsd:complexType></xsd:schema>";

    @Test
    public void convertsRootElementIntoDocumentType() throws Exception {
        Values result = Converter.convert(DNamespace.current(), null, "convtest", "orderDoc", "@",
            sources(XSD), QName.create("urn:conv", "order"), false);
        assertEquals(result.toString(), "true", result.getString("isSuccessful"));
        NSRecord doc = (NSRecord)DNamespace.current().getNode(NSName.create("convtest:orderDoc"));
        // Expected shape: attributes become @-prefixed fields listed first, and the text content
        // of line becomes *body. Optional unit and note are marked ?, and the wildcard adds no
        // field.
        assertEquals("order:20{@id:10 line:21{*body:10 @unit:10?} note:10?}", describe(doc));
        // The record for the order element is expected to be open rather than closed.
        assertFalse(((NSRecord)doc.getFieldNodes()[0]).isClosed());
    }

    @Test
    public void recordFieldsKeepTheirSimpleTypes() throws Exception {
        // A fresh namespace per test keeps these nodes apart from the shared current namespace.
        InMemoryNamespace ns = new InMemoryNamespace();
        Values result = Converter.convert(ns, null, "convtest", "itemDoc", "@", sources(
            "<xsd:schema xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:c='urn:item' targetNamespace='urn:item'>"
            + "<xsd:element name='item'><xsd:complexType><xsd:sequence><xsd:element name='sku' type='c:Sku'/>"
            + "<xsd:element name='qty' type='xsd:positiveInteger'/></xsd:sequence></xsd:complexType></xsd:element>"
            + "<xsd:simpleType name='Sku'><xsd:restriction base='xsd:string'><xsd:pattern value='[A-Z]+-[0-9]+'/>"
            + "</xsd:restriction></xsd:simpleType></xsd:schema>"), QName.create("urn:item", "item"), false);
        assertEquals(result.toString(), "true", result.getString("isSuccessful"));
        // sku ab fails the pattern [A-Z]+-[0-9]+ and qty -3 is not a positive integer, so each
        // field must report its own datatype error.
        IData doc = IDataFactory.create(new Object[][] {{"item", IDataFactory.create(new Object[][] {{"sku", "ab"}, {"qty", "-3"}})}});
        Validator validator = Validator.create(doc, ns.getNode(NSName.create("convtest:itemDoc")));
        validator.setMaximumErrors(-1);
        String errors = Values.use(validator.validate()).toString();
        assertTrue(errors, errors.contains("/item/sku, errorCode=DT-012") && errors.contains("/item/qty, errorCode=DT-008"));
    }

    @Test
    public void namedSimpleTypesValidateWithAndWithoutTargetNamespace() throws Exception {
        // Each case holds the extra schema attributes, the prefix for type references and the root
        // namespace: first no target namespace (null root namespace), then urn:kind with prefix
        // c:.
        String[][] cases = {{"", "", null}, {" xmlns:c='urn:kind' targetNamespace='urn:kind'", "c:", "urn:kind"}};
        for (int i = 0; i < cases.length; i++) {
            InMemoryNamespace ns = new InMemoryNamespace();
            Values result = Converter.convert(ns, null, "convtest", "kindDoc", "@", sources(
                "<xsd:schema xmlns:xsd='http://www.w3.org/2001/XMLSchema'" + cases[i][0] + "><xsd:element name='part'>"
                + "<xsd:complexType><xsd:sequence><xsd:element name='code' type='" + cases[i][1] + "Code'/>"
                + "<xsd:element name='kind' type='" + cases[i][1] + "Kind'/><xsd:element name='note' type='xsd:anyType'/>"
                + "</xsd:sequence></xsd:complexType></xsd:element>"
                + "<xsd:simpleType name='Code'><xsd:restriction base='xsd:string'><xsd:pattern value='[A-Z]+'/></xsd:restriction></xsd:simpleType>"
                + "<xsd:simpleType name='Kind'><xsd:restriction base='xsd:string'><xsd:enumeration value='bolt'/></xsd:restriction></xsd:simpleType>"
                + "</xsd:schema>"), QName.create(cases[i][2], "part"), false);
            assertEquals(result.toString(), "true", result.getString("isSuccessful"));
            NSRecord part = (NSRecord) ((NSRecord) ns.getNode(NSName.create("convtest:kindDoc"))).getFields()[0];
            assertEquals(3, part.getFields()[2].getType());
            // Row 0 meets both facets; row 1 breaks the pattern with lower case and the
            // enumeration with nut.
            String[][] values = {{"AB", "bolt"}, {"ab", "nut"}};
            for (int j = 0; j < values.length; j++) {
                IData doc = IDataFactory.create(new Object[][] {{"part", IDataFactory.create(new Object[][] {{"code", values[j][0]}, {"kind", values[j][1]}, {"note", "x"}})}});
                Validator validator = Validator.create(doc, ns.getNode(NSName.create("convtest:kindDoc")));
                validator.setMaximumErrors(-1);
                String errors = Values.use(validator.validate()).toString();
                // DT-100 must never appear, while DT-012 on code and DT-002 on kind must appear
                // exactly when j is 1, the failing row.
                assertTrue(errors, !errors.contains("DT-100") && errors.contains("/part/code, errorCode=DT-012") == (j == 1)
                    && errors.contains("/part/kind, errorCode=DT-002") == (j == 1));
            }
        }
    }

    @Test
    public void profilesTagTraitsIntoBuilderIds() {
        // main runs with no arguments and must not throw.
        Profiler.main(new String[0]);
        Profiler profile = Profiler.create();
        profile.setReferenceFlag();
        // After the reference flag is set and 1656 is combined, the next assertion expects
        // createID to give 1658 and the any-model flag to read true.
        profile.combine(new Integer(1656));
        assertEquals(new Integer(1658), profile.createID());
        assertTrue(profile.getAnyModelFlag());
    }

    @Test
    public void convertsNamedTypeAndReportsMissingRoot() throws Exception {
        // Converts the named complex type Order rather than an element; the resulting record is
        // expected to hold a single field.
        Values result = Converter.convertFromType(DNamespace.current(), null, "convtest", "orderType", null, "@",
            sources(XSD), QName.create("urn:conv", "Order"), false, Locale.getDefault(), false);
        assertEquals(result.toString(), "true", result.getString("isSuccessful"));
        NSRecord doc = (NSRecord)DNamespace.current().getNode(NSName.create("convtest:orderType"));
        assertEquals(1, doc.getFieldNodes().length);

        // The root name nothing is not declared in the schema, so conversion must fail and list a
        // CONV-004 error.
        result = Converter.convert(DNamespace.current(), null, "convtest", "missing", "@",
            sources(XSD), QName.create("urn:conv", "nothing"), false);
        assertEquals("false", result.getString("isSuccessful"));
        // errors is read as an Object[] and listed as text for the contains check.
        assertTrue(String.valueOf(result.get("errors")), java.util.Arrays.asList((Object[])result.get("errors")).toString().contains("CONV-004"));
    }
}
