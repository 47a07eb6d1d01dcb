/*
 * Compiles an inline DTD into the shared simulator namespace and checks the resulting schema's
 * elements, required attribute and prefixed child. It then compiles the same text from a file into
 * transient schemas. A second test checks that a child which is referenced but never declared
 * produces a warning code.
 */
package com.wm.lang.schema.gen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.schema.ComplexType;
import com.wm.lang.schema.WmElement;
import com.wm.lang.schema.sim.DNamespace;
import com.wm.util.QName;
import com.wm.util.Values;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DTDCompilerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The p prefix is bound only by a fixed default on xmlns:p, and p:note is expected to land in
     * that namespace, which is why the file form compiles into two schemas.
     */
    static final String DTD = "<!DOCTYPE order [\n"
        + "<!ELEMENT order (item+, p:note?)>\n"
        + "<!ATTLIST order id CDATA #REQUIRED kind (a|b) 'a' xmlns:p CDATA #FIXED 'urn:notes'>\n"
        + "<!ELEMENT item (#PCDATA)>\n<!ELEMENT p:note (#PCDATA|item)*>\n]>\n<order id='1'><item/></order>";

    @Test
    public void compilesDtdIntoSchemaPerNamespace() throws Exception {
        Values result = DTDCompiler.compile(DNamespace.current(), null, NSName.create("dtdtest:order"), null, DTD);
        assertTrue(result.toString(), result.getBoolean("isSuccessful"));
        assertNull(result.get("warnings"));
        NSSchema schema = (NSSchema)DNamespace.current().getNode(NSName.create("dtdtest:order"));
        WmElement order = schema.getElement("order");
        ComplexType type = (ComplexType)order.getType();
        // The attribute has no namespace, hence the null namespace part of the QName.
        assertTrue(type.getAttribute(QName.create((String)null, "id")).isRequired());
        assertNotNull(type.getElement(QName.create("urn:notes", "note")));
        // item is declared as text only, and its compiled element is expected to have no type at
        // all.
        assertNull(schema.getElement("item").getType());

        File dtdFile = tmp.newFile("t.xml");
        FileOutputStream out = new FileOutputStream(dtdFile);
        out.write(DTD.getBytes("UTF-8"));
        out.close();
        // Takes a file path instead of text and returns one schema for each namespace in use: two
        // here, one for the unprefixed elements and one for p:note.
        NSSchema[] transientSchemas = DTDCompiler.compileIntoTransientSchemas(DNamespace.current(), dtdFile.getPath());
        assertEquals(2, transientSchemas.length);
    }

    @Test
    public void warnsOfChildrenNeverDefined() throws Exception {
        Values result = DTDCompiler.compile(DNamespace.current(), null, NSName.create("dtdtest:half"), null,
            "<!DOCTYPE a [<!ELEMENT a (b)>]><a><b/></a>");
        // warnings holds an array of Values, which is flattened into text so the code can be
        // searched for.
        String warnings = java.util.Arrays.asList(result.getValuesArray("warnings")).toString();
        assertTrue(warnings, warnings.contains("DTDC-004"));
    }
}
