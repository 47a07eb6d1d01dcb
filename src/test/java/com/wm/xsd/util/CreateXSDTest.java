/*
 * Runs the XSD generator on nodes held in an in-memory namespace and reads the outcome from the
 * returned pipeline. That pipeline holds isSuccessful as a string, an xsd record with url and
 * source, and lists of warnings or errors. The tests cover a document type with a recursive
 * reference and with a missing one, a service signature, WSDL messages in SOAP RPC style, and a
 * service without a signature, which throws.
 */
package com.wm.xsd.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.InMemoryNamespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.wsdl.Message;
import com.wm.lang.wsdl.WSDException;
import com.wm.util.Name;
import com.wm.util.QName;

import org.junit.Test;

public class CreateXSDTest {

  @Test
  public void generatesXSDForADocumentType() throws Exception {
    InMemoryNamespace ns = new InMemoryNamespace();
    NSRecord address = new NSRecord(ns, "Address", 0);
    address.setNSName(NSName.create("acme.docs:Address"));
    address.setClosed(true);
    address.addField("street", 1, 0);
    // Kind 4 with a node name as the last argument references another document type. Here Address
    // refers to itself through next, which causes the recursive-type warning checked below.
    address.addField("next", 4, 0, "acme.docs:Address");
    // Both types are put into the namespace so that the acme.docs references can be resolved by
    // name.
    ns.putNode(address, true);
    NSRecord order = new NSRecord(ns, "Order", 0);
    order.setNSName(NSName.create("acme.docs:Order"));
    order.setClosed(true);
    order.addField("id", 1, 0);
    order.addField("shipTo", 4, 1, "acme.docs:Address");
    ns.putNode(order, true);

    // No target namespace is given, so the schema's URL is no-tns.xsd.
    IData pipeline = CreateXSD.generateXSD(order, IDataFactory.create());
    IDataCursor c = pipeline.getCursor();
    assertEquals("true", IDataUtil.getString(c, "isSuccessful"));
    IData xsd = IDataUtil.getIData(c, "xsd");
    assertEquals("no-tns.xsd", IDataUtil.getString(xsd.getCursor(), "url"));
    String source = IDataUtil.getString(xsd.getCursor(), "source");
    assertTrue(source, source.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"));
    // The list field shipTo is written as a global element referenced with maxOccurs unbounded,
    // and both references resolve to the Address type.
    assertTrue(source, source.contains("<xsd:element ref=\"shipTo\" maxOccurs=\"unbounded\"/>"));
    assertTrue(source, source.contains("<xsd:element name=\"shipTo\" nillable=\"true\" type=\"Address\"/>"));
    assertTrue(source, source.contains("<xsd:element name=\"next\" nillable=\"true\" type=\"Address\"/>"));
    IData[] warnings = (IData[]) IDataUtil.get(c, "warnings");
    assertTrue(IDataUtil.getString(warnings[0].getCursor(), "warningMessage").contains("Recursive document type"));

    // Adding a reference to an unregistered type turns the same call into a failure whose error
    // names the missing node.
    order.addField("billTo", 4, 0, "acme.docs:Missing");
    pipeline = CreateXSD.generateXSD(order, IDataFactory.create());
    c = pipeline.getCursor();
    assertEquals("false", IDataUtil.getString(c, "isSuccessful"));
    IData[] errors = (IData[]) IDataUtil.get(c, "errors");
    assertTrue(IDataUtil.getString(errors[0].getCursor(), "errorMessage").contains("acme.docs:Missing does not exist"));
  }

  @Test
  public void generatesXSDForAServiceAndItsWsdlMessages() throws Exception {
    InMemoryNamespace ns = new InMemoryNamespace();
    // A null code is passed, so the node only carries the signature that is set below.
    NSService service = ns.putService("acme.svc:getOrder", null);
    NSRecord in = new NSRecord(ns);
    in.addField("id", 1, 0);
    in.setClosed(true);
    NSRecord out = new NSRecord(ns);
    out.addField("lines", 1, 1);
    service.setSignature(new NSSignature(in, out));

    // The input and output records become complexTypes named after the service with Input and
    // Output suffixes. The open output record gets a lax any wildcard.
    IData pipeline = CreateXSD.generateXSD(service, IDataFactory.create());
    IDataCursor c = pipeline.getCursor();
    assertEquals("true", IDataUtil.getString(c, "isSuccessful"));
    String source = IDataUtil.getString(IDataUtil.getIData(c, "xsd").getCursor(), "source");
    assertTrue(source, source.contains("<xsd:complexType name=\"getOrderInput\">"));
    assertTrue(source, source.contains("<xsd:complexType name=\"getOrderOutput\">"));
    assertTrue(source, source.contains("<xsd:any processContents=\"lax\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>"));

    Message message = Message.create(QName.create("urn:svc", "getOrderIn"), null);
    message.setNSRecord(in);
    message.setUseSoapRpc(true);
    // For messages, the schema text sits directly under xsd as a string instead of in a nested
    // record, with urn:svc as the target namespace.
    IData result = CreateXSD.generateXSD(new Message[] { message }, Name.create("urn:svc"), 0);
    c = result.getCursor();
    assertEquals("true", IDataUtil.getString(c, "isSuccessful"));
    assertTrue(IDataUtil.getString(c, "xsd").contains("<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\"urn:svc\""));
    // The message's part info pairs the id field's name with its xsd:string type.
    QName[] part = (QName[]) message.getPartInfoFromRecord().get(0);
    assertEquals("id", part[0].getNCName());
    assertEquals(QName.create("http://www.w3.org/2001/XMLSchema", "string"), part[1]);
  }

  @Test
  public void serviceWithoutSignatureIsReportedAsMissing() throws Exception {
    InMemoryNamespace ns = new InMemoryNamespace();
    try {
      // Without a signature there is no document type to find, so the call throws WSDException
      // instead of returning isSuccessful false.
      CreateXSD.generateXSD(ns.putService("acme.svc:ping", null), IDataFactory.create());
      fail();
    } catch (WSDException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("Cannot find the specified Document Type"));
    }
  }
}
