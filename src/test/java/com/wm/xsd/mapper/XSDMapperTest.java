/*
 * Maps document types built with NSRecord into XML Schema and checks the mapper's result: its
 * errors and warnings, generated type names, schema URLs, and the XSD text the coder writes. The
 * first test gathers the fields a schema can't express. The second maps one document type twice,
 * once in SOAP RPC style and once with global declarations for top-level fields.
 */
package com.wm.xsd.mapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSRecord;
import com.wm.util.Name;
import com.wm.xsd.coder.IXSDCoder;
import com.wm.xsd.coder.XSDCoderFactory;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class XSDMapperTest {

  /**
   * Joins the given key from each entry, one per line. A null list yields an empty string, so a
   * result with no entries reads as empty.
   */
  static String messages(IData[] list, String key) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; list != null && i < list.length; i++)
      sb.append(IDataUtil.getString(list[i].getCursor(), key)).append('\n');
    return sb.toString();
  }

  /**
   * Encodes every schema of a result with its namespace map, using the 1.0 coder, and returns the
   * UTF-8 text.
   */
  static String xsd(IResult result) throws Exception {
    IXSDCoder coder = XSDCoderFactory.create(XSDCoderFactory.VERSION_1_0);
    coder.setInitialPadding(0);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    coder.encode(out, result.getSchemata(), result.getNamespaces());
    return out.toString("UTF8");
  }

  @Test
  public void reportsWhatXMLSchemaCannotDescribe() throws Exception {
    NSRecord doc = new NSRecord(null, "Doc", 0);
    doc.addField("ok", 1, 0);
    // As the expected messages show, kind 1 with dimension 2 makes table a String table, and kind
    // 2 below returns a nested record.
    doc.addField("table", 1, 2);
    doc.addField("bad name", 1, 0);
    doc.addField("p:local", 1, 0);
    doc.addField("@code", 1, 0);
    // Doc and body each hold a repeated field name, and the errors 9008 and 9007 are raised on
    // those two documents.
    doc.addField("@code", 1, 0);
    doc.addField("@codes", 1, 1);
    NSRecord body = (NSRecord) doc.addField("body", 2, 0);
    body.addField("*body", 1, 0);
    body.addField("*body", 1, 0);
    // Problems are collected into the result instead of being thrown, so a failed mapping can be
    // inspected.
    IResult result = IXSDMapperFactory.create(1).map(new NSRecord[] { doc }, null);
    assertFalse(result.successful());
    String errors = messages(result.getErrors(), "errorMessage");
    assertTrue(errors, errors.contains("9004] Document to XSD error: Field table is a String table"));
    assertTrue(errors, errors.contains("9006] Document to XSD error: Field bad name cannot"));
    assertTrue(errors, errors.contains("9005] Document to XSD error: Field p:local cannot"));
    assertTrue(errors, errors.contains("9008] Document to XSD error: Document Doc cannot"));
    assertTrue(errors, errors.contains("9009] Document to XSD error: Field @codes cannot"));
    assertTrue(errors, errors.contains("9007] Document to XSD error: Document body cannot"));
    // Six errors in all, one for each code checked above. The first names Doc as its node.
    assertEquals(6, result.getErrors().length);
    assertEquals("Doc", IDataUtil.getString(result.getErrors()[0].getCursor(), "node"));
  }

  @Test
  public void rpcStyleClosesRecordsAndUsesSoapArrays() throws Exception {
    NSRecord doc = new NSRecord(null, "Doc", 0);
    doc.addField("tags", 1, 1);
    NSRecord line = (NSRecord) doc.addField("line", 2, 1);
    line.addField("sku", 1, 0);
    line.setClosed(true);
    IXSDMapper mapper = IXSDMapperFactory.create(1);
    mapper.setUseSoapRPCStyle(true);
    IResult result = mapper.map(new NSRecord[] { doc }, Name.create("urn:orders"));
    assertTrue(result.successful());
    // A 9001 warning is expected here, while the later document-style mapping has none.
    assertTrue(messages(result.getWarnings(), "warningMessage").contains("9001] Document to XSD warning"));
    // Type names take the form local#namespace, and the schema for urn:orders gets the URL ns.xsd.
    assertEquals("Doc#urn:orders", result.getTypeNamesForInputDocumentTypes()[0].toString());
    assertEquals("ns.xsd", result.getSchemaURLs().get("urn:orders"));
    String xsd = xsd(result);
    // The string list becomes a nillable element of a generated ArrayOfstring type, and the line
    // list becomes a SOAP-encoded array of lineArrayItem.
    assertTrue(xsd, xsd.contains("<xsd:element name=\"tags\" nillable=\"true\" type=\"ns:ArrayOfstring\"/>"));
    assertTrue(xsd, xsd.contains("<xsd:attribute ref=\"SOAP_ENC:arrayType\" wsdl:arrayType=\"ns:lineArrayItem[]\"/>"));
    // RPC style writes no wildcard at all, even for the open Doc.
    assertFalse(xsd, xsd.contains("xsd:any"));

    // the same document type for documents: global elements, open content
    mapper = IXSDMapperFactory.create(1);
    mapper.setUseGlobalDeclForTopLevelField(true);
    // The null entry in the array is accepted, and the null target namespace is keyed by
    // IResult.NULL with the URL no-tns.xsd.
    result = mapper.map(new NSRecord[] { doc, null }, null);
    assertNull(result.getWarnings());
    assertEquals("no-tns.xsd", result.getSchemaURLs().get(IResult.NULL));
    xsd = xsd(result);
    // The top-level tags field becomes a global element referenced with maxOccurs unbounded, and
    // the open Doc gets lax any and anyAttribute wildcards.
    assertTrue(xsd, xsd.contains("<xsd:element ref=\"tags\" maxOccurs=\"unbounded\"/>"));
    assertTrue(xsd, xsd.contains("<xsd:any processContents=\"lax\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>"));
    assertTrue(xsd, xsd.contains("<xsd:anyAttribute processContents=\"lax\"/>"));
  }
}
