/*
 * Groups a run of sibling nodes under a synthetic element name without moving them. The region
 * keeps pointers to its first and last real sibling and walks the sibling chain between them.
 * False nodes on the way are skipped. Generated markup wraps the members' own markup in a bare
 * start and end tag built from the region's name. Text is gathered by threading a space flag
 * through the members.
 */
package com.wm.lang.xml;

import com.wm.lang.xml.token.HtmlType;
import com.wm.util.Name;

class SiblingRegionNode extends SourceNode {

    /**
     * Boundary nodes of the region; both are non-false after construction, and all child walks
     * stop when they reach lastNode.
     */
    Node firstNode;
    Node lastNode;
    Name localname;
    HtmlType htmlType;

    SiblingRegionNode(Document doc, Node first, Node last, Name localName, HtmlType htmlType) {
        super(doc);
        // find first
        for (; first.isFalseNode(); first = first.next);
        firstNode = first;
        // The same trimming is done at the end of the run, walking back through prev. The
        // constructor depends on each end reaching a real node before the chain ends.
        for (; last.isFalseNode(); last = last.prev);
        lastNode = last;
        localname = localName;
        this.htmlType = htmlType;
        // The source span runs from the start of the first real member to the end of the last, so
        // the text covered by the region is one range of the source.
        startSourceIndex = first.getStartSourceIndex();
        endSourceIndex = last.getEndSourceIndex();
    }

    private SiblingRegionNode(SiblingRegionNode node) {
        super(node);
        firstNode = node.firstNode;
        lastNode = node.lastNode;
        localname = node.getLocalName();
        htmlType = node.htmlType;
    }

    void appendGeneratedEndTag(StringBuffer buf) {
        buf.append("</");
        buf.append(localname);
        buf.append('>');
    }

    public void appendGeneratedMarkup(StringBuffer buf) throws WMDocumentException {
        buf.append('<');
        buf.append(localname.toString());
        buf.append('>');

        Node child;
        // The loop exits on lastNode without writing it. The line after the loop writes lastNode
        // unless it is a false node, which means a one-member region still produces output.
        for (child = firstNode; child != lastNode; child = child.getNextSibling()) {
            if (child.isFalseNode()) continue;
            child.appendGeneratedMarkup(buf);
        }
        if (!child.isFalseNode()) child.appendGeneratedMarkup(buf);
        buf.append("</");
        buf.append(localname.toString());
        buf.append('>');
    }

    public boolean appendGeneratedStartTag(StringBuffer buf) {
        buf.append('<');
        buf.append(localname);
        buf.append('>');
        return false;
    }

    public void appendOriginalMarkup(StringBuffer buf) throws WMDocumentException {
    }

    boolean appendSqueezedText(StringBuffer buf, boolean includeDescendants, boolean spaceDone) throws WMDocumentException {
        Node checkNode;
        // spaceDone is passed from child to child so that whitespace squeezed at the end of one
        // member is not repeated at the start of the next. When includeDescendants is false, only
        // text members contribute.
        for (checkNode = firstNode; checkNode != lastNode; checkNode = checkNode.getNextSibling()) {
            if (checkNode.isFalseNode()) continue;
            if (includeDescendants || checkNode.isTextNode()) {
                spaceDone = checkNode.appendSqueezedText(buf, includeDescendants, spaceDone)	;
            }
        }
        if (!checkNode.isFalseNode() && (includeDescendants || checkNode.isTextNode())) {
            spaceDone = checkNode.appendSqueezedText(buf, includeDescendants, spaceDone);
        }
        return spaceDone;
    }

    public Node getClone() {
        return new SiblingRegionNode(this);
    }

    public Node getFirstChild() throws WMDocumentException {
        return firstNode;
    }

    public Node getFirstLoadedChild() {
        return firstNode;
    }

    public HtmlType getHtmlType() {
        return htmlType;
    }

    public Node getLastChild() throws WMDocumentException {
        return lastNode;
    }

    public Node getLastLoadedChild() {
        return lastNode;
    }

    public Name getLocalName() {
        return localname;
    }

    public Node getNextLoadedChild(Node child) {
        // Skips false nodes after child and returns the first real node. Returns null when only
        // false nodes remain up to and including lastNode.
        if (child == lastNode) {
            return null;
        }
        // Example with members A, P (false) and B as lastNode: the next child of A skips P and
        // returns B, and the next child of B returns null at once. A null result also comes back
        // when the scan reaches lastNode and it is false.
        for (child = child.next; child != lastNode && child.isFalseNode(); child = child.next);
        if (child.isFalseNode()) {
            return null;
        } else {
            return child;
        }
    }

    public Node getNextSiblingOfChild(Node child) {
        if (child == lastNode) {
            return null;
        } else {
            // Uses the same walk as getNextLoadedChild. Null is returned only when the walk ends
            // on a false lastNode.
            for (child = child.next; child != lastNode && child.isFalseNode(); child = child.next);
            if (child == lastNode && child.isFalseNode()) {
                return null;
            }
            return child;
        }
    }

    public int getNodeType() {
        return 2;
    }

    public Node getPreviousSiblingOfChild(Node child) {
        if (child == firstNode) {
            return null;
        } else {
            // Mirror image of the forward walk, going back through prev and stopping at firstNode.
            for (child = child.prev; child != firstNode && child.isFalseNode(); child = child.prev);
            if (child == firstNode && child.isFalseNode()) {
                return null;
            } else {
                return child;
            }
        }
    }

    public String getText() throws WMDocumentException {
        StringBuffer buf = new StringBuffer();
        // With no HTML type, or with a type that asks for squeezing, whitespace is collapsed
        // across all descendants. Otherwise the text is copied unchanged.
        if (htmlType == null || htmlType.squeeze) {
            appendSqueezedText(buf, true, false);
        } else {
            appendText(buf, true);
        }
        return buf.toString();
    }

    public String getTextAsData() throws WMDocumentException {
        StringBuffer buf = new StringBuffer();
        appendTextAsData(buf, this);
        return buf.toString();
    }

    public String getTextOfChildren() throws WMDocumentException {
        StringBuffer buf = new StringBuffer();
        appendSqueezedText(buf, false, false);
        return buf.toString();
    }

    public boolean isComplete() {
        return true;
    }

    /**
     * A region is not a real source node, so Reconstituter.recurse does not pass it to updateNode.
     */
    public boolean isFalseNode() {
        return true;
    }

    public boolean isQueryReturnable() {
        return true;
    }
}
