package com.wm.lang.xml;

import com.wm.lang.xml.token.Token;

import java.io.PrintStream;

/**
 * A Comment in an XML document.  Internal structure is invisible except as follows:
 *  SGML comment: comment start character sequence: "<!--"
 *                comment end character sequence: "-->"
 */
final class CommentNode extends TextNode {
    /** Character sequence which indicates start of comment */
    private static final String CMTStart = "<!--";
    /** Character sequence which indicates end of comment */
    private static final String CMTEnd = "-->";
    
    /** No data value for a comment */
    public final String getText() {
        // Comment content is hidden from getText and getTextAsData so it never appears as element
        // text. getComment returns the real content.
        return "";
    }
    /** No data value for a comment */
    public final String getTextAsData() {
        return "";
    }
    /** Return false since this is a comment */
    public boolean isTextNode() {
        // Although it extends TextNode, a comment reports itself as not being a text node.
        return false;
    }
    
    /** 
     * @param node       CommentNode to be cloned
     */
    protected CommentNode(CommentNode node) {
        super(node);
    }

    /**
     *  Token points to the beginning of the text (not at the CMTStart
     *  which signals the beginning of the comment).
     */
    public CommentNode(Document doc, Token token) {
        super(doc, token);
    }

    /**
     * Creates a new comment with the provided inputtext as the content
     * @param doc       The document which will own the comment
     * @param inputtext the contents of the comment
     */
    public CommentNode(Document doc, String inputtext) {
        super(doc, inputtext);
    }

    /** 
     *  Appends the full comment to the string buffer provided.
     * @param sb             Buffer onto which may be appended the
     *                       generated markup
     */
    public void appendGeneratedMarkup(StringBuffer sb) {
        // If we are canonicalizing, we don't want to append a comment
        if (!Document.canonicalize) {
            // Comments are left out of canonical output entirely. Otherwise the content is written
            // verbatim, taken from text when set, else from the source buffer range.
            sb.append(CMTStart);
            if (text != null)
                sb.append(text);
            else
                document.sourceBuffer.appendString(sb, startTextIndex, endTextIndex);
            sb.append(CMTEnd);
        }
    }

    /**
     * @return a clone of the specified node
     */
    public Node getClone() {
        return new CommentNode(this);
    }

    /**
     *  Returns the text of the comment.
     */
    public String getComment() { return super.getText(); }

    /**
     * @return the kind of node represented by this one
     */
    public int getNodeType() { return 6; }

    public void printNode(PrintStream stream) {
        stream.println("Number " + getPosition() + ": " + getNodeTypeString());
        // getText returns an empty string here, so this line prints only a tab. getComment holds
        // the content.
        stream.println("\t" + getText());
    }

    /**
     * Likewise shows no comment content, because getText is empty.
     */
    public String toString() { return "Comment: " + getText(); }

}
