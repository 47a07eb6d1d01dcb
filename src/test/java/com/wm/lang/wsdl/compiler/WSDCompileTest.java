/*
 * Tests the WSDL compiler, which reads WSDL text into a WSD model held by a CompilerWorkspace.
 * compile parses the text, runs symbolize and then translate over the root element, and returns
 * the workspace with both the model and the package results. The tests check the model, a round
 * trip through WSDGenerator, errors reported by the workspace, and document types rebuilt from
 * generated WSDL. Variants come from one template built by wsdl: some tests pass their own parts
 * and port content, others replace exact substrings of its output.
 */
package com.wm.lang.wsdl.compiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.InMemoryNamespace;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.schema.datatypev2.Constraint;
import com.wm.lang.schema.datatypev2.Datatype;
import com.wm.lang.schema.xsd.XSDCompiler;
import com.wm.lang.wsdl.Binding;
import com.wm.lang.wsdl.Folder;
import com.wm.lang.wsdl.Message;
import com.wm.lang.wsdl.Operation;
import com.wm.lang.wsdl.OperationBindingInfo;
import com.wm.lang.wsdl.Port;
import com.wm.lang.wsdl.Service;
import com.wm.lang.wsdl.WSD;
import com.wm.lang.wsdl.WSDLKeys;
import com.wm.lang.wsdl.WSDSourcePackager;
import com.wm.lang.wsdl.WSDUtil;
import com.wm.lang.wsdl.generator.WSDGenerator;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNode;
import com.wm.util.QName;
import com.wm.util.Values;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WSDCompileTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final String SOAP = "http://schemas.xmlsoap.org/wsdl/soap/";

    /**
     * Builds one SOAP WSDL with a single operation place. Its input is PlaceIn, its output and
     * fault both use PlaceOut, it has a document-style literal binding and one port. The parts
     * text goes inside PlaceIn and the port text inside ShopPort verbatim.
     */
    static String wsdl(String parts, String port) {
        // readBack and bindingWithoutExtensionElementsHasNoProtocol replace exact text from this
        // template, namely the quoted 'document' and the whole soap:binding element. Changing the
        // quoting or spelling here would silently stop those replacements.
        return "<?xml version='1.0'?><wsdl:definitions name='Shop' targetNamespace='urn:shop'"
            + " xmlns:wsdl='http://schemas.xmlsoap.org/wsdl/' xmlns:soap='" + SOAP + "' xmlns:tns='urn:shop'"
            + " xmlns:t='urn:types' xmlns:xsd='http://www.w3.org/2001/XMLSchema'>"
            + "<wsdl:documentation>shop</wsdl:documentation>"
            + "<wsdl:message name='PlaceIn'>" + parts + "</wsdl:message>"
            + "<wsdl:message name='PlaceOut'><wsdl:part name='ack' type='xsd:string'/></wsdl:message>"
            + "<wsdl:portType name='ShopPT'><wsdl:operation name='place' parameterOrder='body'>"
            + "<wsdl:input message='tns:PlaceIn'/><wsdl:output message='tns:PlaceOut'/>"
            + "<wsdl:fault name='bad' message='tns:PlaceOut'/></wsdl:operation></wsdl:portType>"
            + "<wsdl:binding name='ShopBinding' type='tns:ShopPT'>"
            + "<soap:binding style='document' transport='http://schemas.xmlsoap.org/soap/http'/>"
            + "<wsdl:operation name='place'><soap:operation soapAction='place'/>"
            + "<wsdl:input><soap:body use='literal'/></wsdl:input><wsdl:output><soap:body use='literal'/></wsdl:output>"
            + "</wsdl:operation></wsdl:binding>"
            + "<wsdl:service name='Shop'><wsdl:port name='ShopPort' binding='tns:ShopBinding'>" + port
            + "</wsdl:port></wsdl:service></wsdl:definitions>";
    }

    static final String PARTS = "<wsdl:part name='body' element='t:order'/>";
    static final String ADDRESS = "<soap:address location='http://127.0.0.1:5555/shop'/>";

    /** Compiles through the handler table and the root element's handler, as the tree joins them. */
    static CompilerWorkspace compile(String text) throws Exception {
        Document doc = new Document(text, null, null, false, true);
        doc.completeLoad();
        ElementNode root = (ElementNode) doc.getFirstElement();
        CompilerWorkspace workspace = new CompilerWorkspace();
        Expressions.create().symbolize(root, workspace, null);
        WSDExp.translate(root, workspace, null);
        return workspace;
    }

    static QName q(String ns, String local) {
        return QName.create(ns, local);
    }

    /**
     * Looks up an attribute with no namespace, the form that location, style, soapAction and use
     * take on these extension elements.
     */
    static String attr(com.wm.lang.wsdl.ExtendedElement ee, String name) {
        return ee.getExtAttr(QName.create((String) null, name)).getValue();
    }

    @Test
    public void compilesDocumentIntoModel() throws Exception {
        CompilerWorkspace ws = compile(wsdl(PARTS, ADDRESS));
        // isSuccessful is stored as the string "true", not as a Boolean.
        assertEquals("true", IDataUtil.getString(ws.packageResults().getCursor(), "isSuccessful"));
        WSD wsd = ws.getWSD();
        assertEquals("Shop", wsd.getName());
        assertEquals("urn:shop", wsd.getTargetNamespace());
        // The text of wsdl:documentation becomes the comment of the definitions.
        assertEquals("shop", wsd.getComment());

        Service svc = wsd.getService(q("urn:shop", "Shop"));
        Port port = svc.getPort("ShopPort");
        // The endpoint is read from the port's single soap:address extension element.
        assertEquals("http://127.0.0.1:5555/shop", attr(port.getExtendedElement(), "location"));
        Binding binding = port.getBinding();
        // assertSame proves that the port links to the very binding registered in the WSD, not to
        // an equal copy.
        assertSame(wsd.getBinding(q("urn:shop", "ShopBinding")), binding);
        // The numeric protocol is pinned as the compiler reports it when a soap:binding element is
        // present; the last test shows the value once that element is removed.
        assertEquals(2, binding.getProtocol());
        assertEquals("document", attr(binding.getExtendedElement(WSDLKeys.SOAP_BINDING_1_1), "style"));
        OperationBindingInfo info = binding.getOperationInfo("place");
        assertEquals("place", attr(info.getExtendedElement(q(SOAP, "operation")), "soapAction"));
        assertEquals("literal", attr(info.getOutput().getExtendedElement(q(SOAP, "body")), "use"));

        Folder folder = binding.getPortType();
        assertEquals(q("urn:shop", "ShopPT"), folder.getQName());
        // The operation is found by its name together with the QNames of its input and output
        // messages.
        Operation oper = folder.getOperation("place", q("urn:shop", "PlaceIn"), q("urn:shop", "PlaceOut"));
        // parameterOrder='body' becomes a one-entry array.
        assertEquals(Arrays.asList(new String[] { "body" }), Arrays.asList(oper.getParaOrder()));
        assertEquals("bad", oper.getFault()[0].getName());
        Message in = oper.getInput().getMessage();
        assertEquals(q("urn:types", "order"), in.getPart("body").getElement());
        // Only PlaceIn and PlaceOut are counted, because the fault refers to PlaceOut instead of
        // declaring a third message.
        assertEquals(2, wsd.getMessages().length);
    }

    @Test
    public void generatedSourceCompilesBack() throws Exception {
        WSD wsd = compile(wsdl(PARTS, ADDRESS)).getWSD();
        // generate returns the WSDL text under source and a file name under url. The name is taken
        // from port type ShopPT, not from the definitions name Shop.
        IData generated = new WSDGenerator().generate(wsd);
        IDataCursor c = generated.getCursor();
        assertEquals("ShopPT.wsdl", IDataUtil.getString(c, "url"));
        // Compiling the generated text again checks that the endpoint, port type, element part and
        // literal use survive the round trip.
        WSD again = compile(IDataUtil.getString(c, "source")).getWSD();
        Port port = again.getService(q("urn:shop", "Shop")).getPort("ShopPort");
        assertEquals("http://127.0.0.1:5555/shop", attr(port.getExtendedElement(), "location"));
        assertEquals(q("urn:shop", "ShopPT"), port.getBinding().getPortType().getQName());
        Operation oper = port.getBinding().getPortType().getOperations("place")[0];
        assertEquals(q("urn:types", "order"), oper.getInput().getMessage().getPart("body").getElement());
        // getExtendedElements()[0] relies on soap:body being the first extension element of the
        // input.
        assertEquals("literal", attr(port.getBinding().getOperationInfo("place").getInput().getExtendedElements()[0], "use"));
    }

    /** The input record of a service written as WSDL of the given binding style and read back. */
    NSRecord readBack(String style) throws Exception {
        InMemoryNamespace ns = new InMemoryNamespace();
        NSService svc = ns.putService("shop.svc:place", null);
        NSRecord in = new NSRecord(ns, "placeInput", 0);
        in.addField("id", 1, 0);
        in.addField("qty", 1, 0);
        Datatype upper = Datatype.create("string");
        // The pattern facet on code checks that constraints survive the trip; the rpc test reads
        // it back.
        upper.setConstraints(new Constraint[] { Constraint.create("pattern", new String[] { "[A-Z]+" }, false) });
        in.addField("code", 1, 0).setContentType(upper);
        ((NSRecord) in.addField("line", 2, 0)).addField("sku", 1, 0);
        in.addField("note", 3, 0);
        svc.setSignature(new NSSignature(in, new NSRecord(ns, "placeOutput", 0)));
        // Only soap:binding holds the quoted 'document', so passing "document" leaves the text
        // unchanged.
        WSD wsd = compile(wsdl(PARTS, ADDRESS).replace("'document'", "'" + style + "'")).getWSD();
        Message msg = wsd.getFolders()[0].getOperations()[0].getInput().getMessage();
        msg.setNSRecord(svc.getSignature().getInput());
        msg.setUseSoapRpc(style.equals("rpc"));
        File f = tmp.newFile(style + ".wsdl");
        // Written as UTF-8, the same charset used to read the file back for the second compile.
        Files.write(f.toPath(), IDataUtil.getString(new WSDGenerator().generate(wsd).getCursor(), "source").getBytes("UTF-8"));

        InMemoryNamespace back = new InMemoryNamespace();
        NSPackage pkg = back.createPackage("Back");
        Values schemas = XSDCompiler.compile(back, pkg, NSName.create("back:schemas"),
            WSDSourcePackager.getXSDArray(WSDSourcePackager.build(f.toURI().toString())), false, false, true, Locale.ENGLISH);
        // WSDUtil only gets the schemas; the message comes from a separate compile of the file
        // text.
        WSDUtil util = new WSDUtil((NSSchema[]) schemas.get("schemaArray"));
        Message read = compile(new String(Files.readAllBytes(f.toPath()), "UTF-8")).getWSD().getFolders()[0].getOperations()[0].getInput().getMessage();
        // The reread message gets the same rpc flag as the one that was written, so genRecords
        // reads it in the matching style.
        read.setUseSoapRpc(msg.useSoapRpc());
        boolean ok = util.genRecords(read, back, pkg, "back.docs", "@", false, Locale.ENGLISH);
        // All errors are joined into the assertion message, so a failed read back shows its cause.
        assertTrue(Arrays.deepToString(util.getErrors().toArray()), ok);
        return (NSRecord) back.getNode(NSName.create("back.docs:PlaceIn"));
    }

    /**
     * Lists field names only: nested records recurse inside braces and type code 3 is marked with
     * '*'. For example, the readBack record gives "id qty code line{sku} note*".
     */
    static String names(NSRecord record) {
        StringBuffer sb = new StringBuffer();
        NSField[] fields = record.getFields();
        for (int i = 0; i < fields.length; i++)
            sb.append(fields[i].getName()).append(fields[i] instanceof NSRecord ? "{" + names((NSRecord) fields[i]) + "}" : fields[i].getType() == 3 ? "*" : "").append(' ');
        return sb.toString().trim();
    }

    @Test
    public void documentStyleWsdlOfAServiceReadsBackIntoRecords() throws Exception {
        assertEquals("id qty code line{sku} note*", names(readBack("document")));
    }

    @Test
    public void rpcStyleWsdlOfAServiceReadsBackIntoRecords() throws Exception {
        NSRecord in = readBack("rpc");
        assertEquals("id qty code line{sku} note*", names(in));
        // The content type of code is a Datatype whose first constraint must still be the pattern
        // set in readBack.
        Constraint pattern = ((Datatype) in.getFieldByName("code").getContentType()).getConstraints()[0];
        assertEquals("pattern [A-Z]+", pattern.getName() + " " + pattern.getValue()[0]);
    }

    @Test
    public void reportsErrorsThroughWorkspace() throws Exception {
        // Part body declares both element and type, and part x uses the undeclared prefix nope.
        // The empty port content leaves ShopPort without an address.
        CompilerWorkspace ws = compile(wsdl("<wsdl:part name='body' element='t:order' type='xsd:string'/>"
            + "<wsdl:part name='x' type='nope:string'/>", ""));
        IDataCursor c = ws.packageResults().getCursor();
        assertEquals("false", IDataUtil.getString(c, "isSuccessful"));
        Values[] errors = (Values[]) IDataUtil.get(c, "errors");
        // Exactly three errors, in document order: the part conflict, the unresolved prefix, then
        // the port.
        assertEquals(3, errors.length);
        assertEquals("WSDC-001", errors[0].getString("errorCode"));
        assertTrue(errors[0].getString("errorMessage").contains("both 'element' and 'type'"));
        assertEquals("XSDC-009", errors[1].getString("errorCode"));
        // The identifier is a path that names the message and the part; its exact spacing is
        // pinned.
        assertEquals("/definitions/message[@name = PlaceIn ]/part[@name = x ]", errors[1].getString("identifier"));
        assertEquals("WSDC-002", errors[2].getString("errorCode"));
        assertTrue(errors[2].getString("errorMessage").contains("ShopPort"));
        Port port = ws.getWSD().getService(q("urn:shop", "Shop")).getPort("ShopPort");
        // With no address, the port has no extended element at all.
        assertNull(port.getExtendedElement());
        Message in = ws.getWSD().getFolders()[0].getOperations()[0].getInput().getMessage();
        // The conflicting body part is dropped, and x is kept with an empty namespace because its
        // prefix could not be resolved.
        assertEquals(1, in.getParts().length);
        assertEquals(q(null, "string"), in.getPart("x").getType());
    }

    @Test
    public void bindingWithoutExtensionElementsHasNoProtocol() throws Exception {
        WSD wsd = compile(wsdl(PARTS, ADDRESS).replace(
            "<soap:binding style='document' transport='http://schemas.xmlsoap.org/soap/http'/>", "")).getWSD();
        // Once soap:binding is removed, the binding reports protocol 5000 instead of the value
        // seen with it.
        assertEquals(5000, wsd.getBinding(q("urn:shop", "ShopBinding")).getProtocol());
    }
}
