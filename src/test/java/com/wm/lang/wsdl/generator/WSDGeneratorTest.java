/*
 * Tests WSDGenerator and TypesSrcBuilder on a WSD model assembled by hand, with no WSDL text
 * parsed first. The helpers build SOAP extension elements that have one unqualified attribute, and
 * a document type with one string field. The first test parses the generated source back, checks
 * the order of its top-level sections and looks for exact substrings. The second calls the schema
 * import builder directly on a context holding one message.
 */
package com.wm.lang.wsdl.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.InMemoryNamespace;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.wsdl.Binding;
import com.wm.lang.wsdl.ExtendedAttribute;
import com.wm.lang.wsdl.ExtendedElement;
import com.wm.lang.wsdl.Folder;
import com.wm.lang.wsdl.Message;
import com.wm.lang.wsdl.Operation;
import com.wm.lang.wsdl.OperationBindingInfo;
import com.wm.lang.wsdl.Part;
import com.wm.lang.wsdl.Port;
import com.wm.lang.wsdl.Service;
import com.wm.lang.wsdl.Signature;
import com.wm.lang.wsdl.WSD;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.Node;
import com.wm.util.QName;

import org.junit.Test;

public class WSDGeneratorTest {

    static final String SOAP = "http://schemas.xmlsoap.org/wsdl/soap/";

    static QName q(String local) {
        return QName.create("urn:shop", local);
    }

    /**
     * Builds a SOAP extension element, such as soap:body with use='literal'. The third create
     * argument is passed as null.
     */
    static ExtendedElement soap(String local, String attr, String value) {
        return ExtendedElement.create(QName.create(SOAP, local),
            new ExtendedAttribute[] { ExtendedAttribute.create(QName.create((String) null, attr), value) }, null);
    }

    /**
     * The record gets a full namespace name, and its local part names the complexType written into
     * types: shop.docs:placeInput gives placeInput.
     */
    static NSRecord record(InMemoryNamespace ns, String name, String field) {
        NSRecord rec = new NSRecord(ns);
        rec.setNSName(NSName.create(name));
        rec.addField(new NSField(ns, field, NSField.FIELD_STRING, 0));
        return rec;
    }

    /** Element children of a node as "prefix:local@name" in document order. */
    static String children(Node node) throws Exception {
        StringBuffer sb = new StringBuffer();
        for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling())
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                ElementNode e = (ElementNode) n;
                sb.append(e.getNamespacePrefix()).append(':').append(e.getLocalName());
                if (e.getAttributeValue(null, com.wm.util.Name.create("name")) != null)
                    sb.append('@').append(e.getAttributeValue(null, com.wm.util.Name.create("name")));
                sb.append(' ');
            }
        return sb.toString().trim();
    }

    @Test
    public void writesWsdlSourceOfModel() throws Exception {
        InMemoryNamespace ns = new InMemoryNamespace();
        // PlaceIn has no parts, only a document type, so its schema is what appears in the types
        // section.
        Message in = Message.create(q("PlaceIn"), null);
        in.setNSRecord(record(ns, "shop.docs:placeInput", "id"));
        Message out = Message.create(q("PlaceOut"), new Part[] {
            Part.create("ack", null, QName.create("http://www.w3.org/2001/XMLSchema", "string")) });
        // The fault, named bad, reuses PlaceOut, and the parameter order id is written onto the
        // operation element.
        Folder portType = Folder.create(q("ShopPT"), new Operation[] { Operation.create("place",
            Signature.create(in, null, Signature.TYPE_INPUT, null), Signature.create(out, null, Signature.TYPE_OUTPUT, null),
            new Signature[] { Signature.create(out, null, Signature.TYPE_FAULT, "bad") }, new String[] { "id" }) });
        // A single body array serves both the input and the output binding info.
        ExtendedElement[] body = { soap("body", "use", "literal") };
        Binding binding = Binding.create(q("ShopBinding"), portType, new OperationBindingInfo[] {
            OperationBindingInfo.create("place", Signature.create(null, body, 0, null), Signature.create(null, body, 1, null),
                null, new ExtendedElement[] { soap("operation", "soapAction", "place") }) },
            new ExtendedElement[] { soap("binding", "style", "document") });
        Service svc = Service.create(q("Shop"), new Port[] {
            Port.create("ShopPort", binding, soap("address", "location", "http://127.0.0.1:5555/shop")) }, null);
        WSD wsd = WSD.create(new Service[] { svc }, new Binding[] { binding }, new Message[] { in, out },
            new Folder[] { portType }, null, "Shop", "urn:shop");

        IData result = new WSDGenerator().generate(wsd);
        IDataCursor c = result.getCursor();
        assertEquals("true", IDataUtil.getString(c, "isSuccessful"));
        // The file name comes from port type ShopPT, not from service or definitions name Shop.
        assertEquals("ShopPT.wsdl", IDataUtil.getString(c, "url"));
        String source = IDataUtil.getString(c, "source");

        Document doc = new Document(source, null, null, false, true);
        doc.completeLoad();
        ElementNode root = (ElementNode) doc.getFirstElement();
        assertEquals("definitions", root.getLocalName().toString());
        assertEquals("http://schemas.xmlsoap.org/wsdl/", root.getNamespaceUri().toString());
        // The sections come out as types, messages, portType, binding, service, which is not the
        // order the arrays are passed to WSD.create.
        assertEquals("wsdl:types wsdl:message@PlaceIn wsdl:message@PlaceOut wsdl:portType@ShopPT"
            + " wsdl:binding@ShopBinding wsdl:service@Shop", children(root));
        // The generator quotes attributes with double quotes, and every substring check here
        // depends on that.
        assertTrue(source, source.contains("<xsd:complexType name=\"placeInput\">"));
        assertTrue(source, source.contains("<wsdl:part name=\"ack\" type=\"xsd:string\"/>"));
        assertTrue(source, source.contains("<wsdl:operation name=\"place\" parameterOrder=\"id\">"));
        assertTrue(source, source.contains("<wsdl:fault name=\"bad\" message=\"tns:PlaceOut\"/>"));
        assertTrue(source, source.contains("<wsdl:binding name=\"ShopBinding\" type=\"tns:ShopPT\">"));
        assertTrue(source, source.contains("<wsdl:port name=\"ShopPort\" binding=\"tns:ShopBinding\">"));
        assertTrue(source, source.contains("<soap:address location=\"http://127.0.0.1:5555/shop\"/>"));
    }

    @Test
    public void schemaImportsOfMessagesWithoutTypeNameUri() throws Exception {
        // The message only carries a namespace and schema location recorded through addXSDUrl; it
        // has no type name URI.
        Message msg = Message.create(q("PlaceIn"), null);
        msg.addXSDUrl("urn:types", "types.xsd");
        WSDContext context = new WSDContext();
        // _msgs is the only field set on the context; generateSchemaImports builds the import from
        // that message's recorded pair.
        context._msgs = new Message[] { msg };
        String src = TypesSrcBuilder.generateSchemaImports(context, 1);
        assertTrue(src, src.contains("<xsd:import namespace=\"urn:types\" schemaLocation=\"types.xsd\"/>"));
        // The import is written without any targetNamespace attribute.
        assertTrue(src, !src.contains("targetNamespace"));
    }
}
