/*
 * Writes a schema component graph as XML text through component coders looked up by node class in
 * an EncodingRegistry. Each encode call builds a Context from the given Namespaces and the initial
 * padding, opens a buffered writer in the chosen charset, writes the optional XML declaration and
 * then walks the graph depth first. At each node it pushes the node, writes the start tags,
 * recurses into the edges, writes the end tags unless the start tags were marked empty, and pops
 * the node. setEncodingRegistry has to be called before any encode call, because the walk uses the
 * registry on every node.
 */
package com.wm.xsd.coder;

import com.wm.util.EncUtil;
import com.wm.util.EncodingNames;
import com.wm.util.Name;
import com.wm.util.Strings;
import com.wm.xsd.component.Namespaces;
import com.wm.xsd.component.XSComponentFactory;
import com.wm.xsd.component.XSImport;
import com.wm.xsd.component.XSSchema;
import com.wm.xsd.graph.XSNode;
import com.wm.xsd.graph.XSNonTerminal;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

class XSDCoder implements IXSDCoder, CoderConstants {

    private boolean            _useXMLDeclaration = false;
    private boolean               _useUTF8 = true;
    private boolean             _makeItPretty = true;
    private int                _initialPadding = 4;
    /**
     * Read only when _useUTF8 is false; it then sets both the writer charset and the encoding name
     * in the declaration.
     */
    private String              _fileEncoding=EncUtil.getFileEncoding();
    private EncodingRegistry   _encodingRegistry;
    private Padder             _padder;

    static private final String XML_DECLARATION =
            "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n";
    static private final String XML_DECLARATION_OPEN_TAG =
            "<?xml version=\"1.0\" encoding=\"";
    static private final String XML_DECLARATION_CLOSE_TAG = "\" ?>\n";
    static private final char NEW_LINE = '\n';

    {
        // The instance initializer builds the padder from the default _makeItPretty;
        // setMakeItPretty replaces it only when the value actually changes.
        _padder = new Padder(_makeItPretty);
    }

    /**
     * The writer is buffered and never closed here, so each encode path must flush it, while the
     * caller keeps ownership of the stream.
     */
    private Writer createWriter(OutputStream os) throws IOException {
        Writer writer = (_useUTF8)
                    ? new BufferedWriter(new OutputStreamWriter(os, "UTF8"))
                    : new BufferedWriter(new OutputStreamWriter(os, _fileEncoding));

        return writer;
    }

    /**
     * The declaration has to come before the tree, and the flush pushes the buffered text into os.
     */
    private void encode(OutputStream os, XSSchema schema, Context context)
            throws IOException, XSDCoderException {
        Writer writer = createWriter(os);
        writeXMLDeclaration(writer);
        encode(writer, schema, context);
        writer.flush();
    }

    public void encode(OutputStream os, XSSchema schema, Namespaces ns)
            throws IOException, XSDCoderException {
        Context context = new Context(ns, _initialPadding);
        encode(os, schema, context);
    }

    /**
     * One Context is shared by every schema, so namespace prefixes assigned while writing one
     * schema carry over to the next. The declaration is written once, and a newline follows each
     * schema. With an empty array only the declaration, if enabled, is written.
     */
    public void encode(OutputStream os, XSSchema[] schemata, Namespaces ns)
            throws IOException, XSDCoderException {
        Context context = new Context(ns, _initialPadding);
        Writer writer = createWriter(os);
        writeXMLDeclaration(writer);
        for (int i = 0; i < schemata.length; i++) {
            encode(writer, schemata[i], context);
            writer.write(NEW_LINE);
        }
        writer.flush();
    }

    /**
     * A node whose class has no registered coder produces no tags, and its children are not
     * visited. If the start tags are null, the end tags are still requested.
     */
    private void encode(Writer writer, XSNode node, Context context)
            throws IOException, XSDCoderException {
        context.pushComponent(node);
        IComponentCoder coder = _encodingRegistry.getComponentCoder(node.getClass());
        if (coder != null) {
            // write tags
            ITags tags = coder.createStartTags(node, context);
            // Computed before the children are written, so that the decision to skip the end tags
            // follows the start tags of this node.
            boolean isEmptyTag = (tags != null) && tags.isEmptyTag();
            if (tags != null) {
                writeStartTags(writer, tags, context);
            }
            
            // process children
            if (!node.isTerminal()) {
                XSNode[] edges = ((XSNonTerminal)node).edges();
                for (int i = 0; i < edges.length; i++) {
                    encode(writer, edges[i], context);
                }
            }
            
            // write tags
            if (!isEmptyTag) {
                tags = coder.createEndTags(node, context);
                if (tags != null) {
                    writeEndTags(writer, tags, context);
                }
            }
        }
        // Pops even when no coder was found, so every push has a matching pop and the context
        // stack stays balanced through the recursion.
        context.popComponent();
    }

    /**
     * Same as the single-schema encode, but returns the URI-to-prefix pairs the Context cached
     * while writing, so the caller can see the prefixes that were used.
     */
    public Namespaces encode2(OutputStream os, XSSchema schema, Namespaces ns)
            throws IOException, XSDCoderException {
        Context context = new Context(ns, _initialPadding);
        encode(os, schema, context);
        return context.getCachedURIPrefixPairs();
    }

    public static void main(String[] args) {
        test();
    }

    void setEncodingRegistry(EncodingRegistry registry) {
        _encodingRegistry = registry;
    }

    /**
     * Read only when a new Context is created, so a change takes effect on the next encode call.
     */
    public void setInitialPadding(int initialPadding) {
        _initialPadding = initialPadding;
    }

    public void setMakeItPretty(boolean makeItPretty) {
        if (_makeItPretty != makeItPretty) {
            _makeItPretty = makeItPretty;
            _padder = new Padder(makeItPretty);
        }
    }

    public void setUseUTF8(boolean use) {
        _useUTF8 = use;
    }

    public void setUseXMLDeclaration(boolean use) {
        _useXMLDeclaration = use;
    }

    /**
     * Builds two schemas that each import the same two namespaces, seeds prefixes for those
     * namespaces, and encodes first one schema and then both into in-memory streams. The output is
     * discarded and any exception is printed.
     */
    private static void test() {
        // create schemas
        XSSchema schema = XSComponentFactory.createSchema("http://www.vendor.example/");
        XSImport xsImport = XSComponentFactory.createImport(Name.create("http://www.wallstreet.org/"));
        schema.addImport(xsImport);
        xsImport = XSComponentFactory.createImport(Name.create("http://www.oag.org/"));
        schema.addImport(xsImport);

        XSSchema schema2 = XSComponentFactory.createSchema("http://www.partner.example/");
        XSImport xsImport2 = XSComponentFactory.createImport(Name.create("http://www.wallstreet.org/"));
        schema2.addImport(xsImport2);
        xsImport2 = XSComponentFactory.createImport(Name.create("http://www.oag.org/"));
        schema2.addImport(xsImport2);

        // initial namespaces
        Namespaces ns = XSComponentFactory.createNamespaces();
        ns.put(Name.create("http://www.wallstreet.org/"), Name.create("ws"));
        ns.put(Name.create("http://www.oag.org/"), Name.create("oag"));

        XSSchema[] schemata = new XSSchema[2];
        schemata[0] = schema;
        schemata[1] = schema2;

        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            IXSDCoder coder = XSDCoderFactory.create(XSDCoderFactory.VERSION_1_0);
            coder.encode(stream, schema, ns);

            ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
            coder.encode(stream2, schemata, ns);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void writeEndTags(Writer writer, ITags tags, Context context)
            throws IOException {
        int size = tags.size();
        for (int i = 0; i < size; i++) {
            // The padder output for the current context is written in front of each end tag
            // string.
            writer.write(Strings.cat(_padder.close(context), tags.get(i)));
        }
    }

    private void writeStartTags(Writer writer, ITags tags, Context context)
            throws IOException {
        int size = tags.size();
        for (int i = 0; i < size; i++) {
            // The empty-tag flag is passed to the padder for every start tag string, so the
            // padding can depend on whether end tags will follow.
            writer.write(Strings.cat(_padder.open(context, tags.isEmptyTag()),
                    tags.get(i)));
        }
    }

    /**
     * Writes nothing unless enabled. In UTF-8 mode it writes the fixed declaration; otherwise it
     * writes the IANA name of the file encoding, so the declared encoding matches the writer
     * charset chosen in createWriter.
     */
    private void writeXMLDeclaration(Writer writer) throws IOException {
        if (_useXMLDeclaration) {
            if (_useUTF8) {
                writer.write(XML_DECLARATION);
            }
            else {
                writer.write(Strings.cat(XML_DECLARATION_OPEN_TAG,
                        EncodingNames.getIANAName(_fileEncoding),
                        XML_DECLARATION_CLOSE_TAG));
            }
        }
    }
}
