package com.wm.lang.xml;

import com.wm.lang.xml.token.EntityTable;
import com.wm.lang.xml.token.Token;

import java.io.PrintStream;

/**
 * Represents a CDATA section.
 */
final class CDataNode extends TextNode {
    /** Characters which begin a CDATA section */
    private static final String CDStart = "<![CDATA[";
    /** Characters which end a CDATA section */
    private static final String CDEnd = "]]>";

    /** 
     * @param node       CDataNode to be cloned
     */
    protected CDataNode(CDataNode node) {
        super(node);
    }

    /**
     *  Token points to the beginning of the text (not at the CDStart
     *  which signals the beginning of the CDATA section).
     */
    CDataNode(Document doc, Token token) {
        super(doc, token);
    }

    /**
     * Creates a new CDATA section with the provided inputtext as the content
     * @param doc       The document which will own the CDataSection
     * @param inputtext the contents of the CDATA section
     */
    public CDataNode(Document doc, String inputtext) {
        super(doc, inputtext);
    }

    /**
     * @param sb             Buffer onto which may be appended the
     *                       generated markup
     */
    public void appendGeneratedMarkup(StringBuffer sb) {
        // Canonical output drops the CDATA delimiters. The content is escaped like ordinary text
        // (getXmlString with false) and then canonicalized.
        if (Document.canonicalize) {
            String data = text;
            // text is null while the node still refers to parsed input. The content then lies
            // between startTextIndex and endTextIndex of the document's source buffer.
            if (data == null) {
                data = document.sourceBuffer.getString(startTextIndex, endTextIndex);
            }
            sb.append(Document.canonicalizeText(EntityTable.getXmlString(data, false)));
        } else {
            // Non-canonical output writes the content verbatim between the delimiters, with no
            // escaping.
            sb.append(CDStart);
            if (text != null)
                sb.append(text);
            else
                document.sourceBuffer.appendString(sb, startTextIndex, endTextIndex);
            sb.append(CDEnd);
        }
    }

    /**
     * @return a clone of the specified node
     */
    public Node getClone() {
        return new CDataNode(this);
    }

    /**
     * @return the kind of node represented by this one
     */
    public int getNodeType() { return 4; }

    public void printNode(PrintStream stream) {
        stream.println("Number " + getPosition() + ": " + getNodeTypeString());
        stream.println("\t<![CDATA[" + getText() + "]]>");
    }

    public String toString() { return "CDATA: " + getText(); }
}
