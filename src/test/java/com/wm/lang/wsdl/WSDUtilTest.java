/*
 * Tests that WSDUtil turns WSDL messages into document types registered in an in-memory namespace.
 * The schemas come from a WSDL with an import, written by WSDSourcePackagerTest helpers. Each test
 * compiles those schemas into a fresh namespace and package, builds a WSDUtil over them and calls
 * genRecords. It then looks the created record up by its full name and compares it through
 * describe.
 */
package com.wm.lang.wsdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wm.lang.ns.InMemoryNamespace;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.schema.xsd.XSDCompiler;
import com.wm.util.QName;
import com.wm.util.Values;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WSDUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final String XSD = "http://www.w3.org/2001/XMLSchema";

    /**
     * Renders each field as name:type, adds '?' when the field is optional, recurses into nested
     * records inside braces, and separates fields with spaces. For example, record field order
     * holding id gives "order:2?{id:1}". The final trim drops the trailing space, so an empty
     * record yields an empty string.
     */
    static String describe(NSRecord record) {
        StringBuffer sb = new StringBuffer();
        NSField[] fields = record.getFieldNodes();
        for (int i = 0; i < fields.length; i++) {
            sb.append(fields[i].getName()).append(':').append(fields[i].getType())
              .append(fields[i].isOptional() ? "?" : "");
            if (fields[i] instanceof NSRecord)
                sb.append('{').append(describe((NSRecord) fields[i])).append('}');
            sb.append(' ');
        }
        return sb.toString().trim();
    }

    /** The schemas of the packaged WSDL, compiled and registered in the namespace. */
    NSSchema[] schemas(InMemoryNamespace ns, NSPackage pkg) throws Exception {
        // The WSDL is written under this test's temporary folder, so every test reads its own
        // copy. Its URL feeds WSDSourcePackager, and the XSD array it yields is compiled into the
        // namespace and package under the schema name shop.schemas:shop.
        String url = WSDSourcePackagerTest.write(tmp.getRoot(), WSDSourcePackagerTest.wsdl(WSDSourcePackagerTest.IMPORT));
        Values result = XSDCompiler.compile(ns, pkg, NSName.create("shop.schemas:shop"),
            WSDSourcePackager.getXSDArray(WSDSourcePackager.build(url)), false, false, true, Locale.ENGLISH);
        // The whole result is passed as the assertion message, so a failed compile shows its
        // errors rather than a bare mismatch.
        assertEquals(result.toString(), "true", result.getString("isSuccessful"));
        return (NSSchema[]) result.get("schemaArray");
    }

    @Test
    public void generatesDocumentTypesFromMessages() throws Exception {
        InMemoryNamespace ns = new InMemoryNamespace();
        NSPackage pkg = ns.createPackage("Shop");
        WSDUtil util = new WSDUtil(schemas(ns, pkg));

        // These parts name a type (the third argument) and no element, so each becomes a field
        // named after its part.
        Message out = Message.create(QName.create("urn:shop", "PlaceOut"), new Part[] {
            Part.create("id", null, QName.create(XSD, "string")), Part.create("qty", null, QName.create(XSD, "int")) });
        assertTrue(util.genRecords(out, ns, pkg, "shop.docs", "@", false, Locale.ENGLISH));
        assertEquals("id:1? qty:1?", describe((NSRecord) ns.getNode(NSName.create("shop.docs:PlaceOut"))));

        Message in = Message.create(QName.create("urn:shop", "PlaceIn"), new Part[] {
            Part.create("body", QName.create("urn:types", "order"), null), Part.create("ack", QName.create("urn:shop", "ack"), null) });
        assertTrue(util.genRecords(in, ns, pkg, "shop.docs", "@", false, Locale.ENGLISH));
        NSRecord record = (NSRecord) ns.getNode(NSName.create("shop.docs:PlaceIn"));
        assertEquals("order:2?{id:1} ack:1?", describe(record));
        assertEquals(pkg, record.getPackage());
        // getErrors stays empty after a successful run; the failing test below reads its first
        // entry.
        assertTrue(util.getErrors().isEmpty());
    }

    @Test
    public void unknownElementFailsAndLeavesNoRecord() throws Exception {
        InMemoryNamespace ns = new InMemoryNamespace();
        NSPackage pkg = ns.createPackage("Shop");
        WSDUtil util = new WSDUtil(schemas(ns, pkg));
        Message msg = Message.create(QName.create("urn:shop", "Lost"), new Part[] {
            Part.create("id", null, QName.create(XSD, "string")), Part.create("body", QName.create("urn:types", "nothing"), null) });
        // One unresolved element fails the whole message. genRecords returns false and no partial
        // record is registered, even though part id alone would have resolved.
        assertFalse(util.genRecords(msg, ns, pkg, "shop.docs", "@", false, Locale.ENGLISH));
        assertNull(ns.getNode(NSName.create("shop.docs:Lost")));
        // Each error entry is an object array. It is flattened to a string so that CONV-004 is
        // found whatever its position in the array.
        assertTrue(Arrays.asList((Object[]) util.getErrors().elementAt(0)).toString().contains("CONV-004"));
    }
}
