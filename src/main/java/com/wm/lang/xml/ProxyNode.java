/*
 * Wraps another node so that it can appear in a second place in the tree without being copied.
 * Structure, text, attribute and markup calls are forwarded unchanged to the wrapped node. Because
 * isFalseNode reports true, tree walkers such as Reconstituter.recurse skip the proxy itself. The
 * proxy keeps only its own document. Its source indexes, parent and position all come from the
 * wrapped node.
 */
package com.wm.lang.xml;

import com.wm.lang.xml.token.HtmlType;
import com.wm.util.Name;

class ProxyNode extends Node {

    /**
     * The wrapped node that receives every forwarded call; it is set once at construction and
     * never reassigned here.
     */
    Node referenceNode;

    ProxyNode(Document doc, Node refNode) {
        super(doc);
        referenceNode = refNode;
    }

    /**
     * Takes the document from the wrapped node, so the proxy and its target belong to the same
     * document.
     */
    ProxyNode(Node refNode) {
        this(refNode.getDocument(), refNode);
    }

    /**
     * Used by getClone: the copy gets the original proxy's document and points at the same wrapped
     * node, so two clones share one target rather than duplicating it.
     */
    private ProxyNode(ProxyNode node) {
        super(node.getDocument());
        referenceNode = node.getReferenceNode();
    }

    public void addChild(Node child) {
        referenceNode.addChild(child);
    }

    void appendGeneratedEndTag(StringBuffer buf) {
        referenceNode.appendGeneratedEndTag(buf);
    }

    public void appendGeneratedMarkup(StringBuffer buf) throws WMDocumentException {
        referenceNode.appendGeneratedMarkup(buf);
    }

    public boolean appendGeneratedStartTag(StringBuffer buf) throws WMDocumentException {
        return referenceNode.appendGeneratedStartTag(buf);
    }

    public void appendOriginalMarkup(StringBuffer buf) throws WMDocumentException {
        referenceNode.appendOriginalMarkup(buf);
    }

    public void appendOriginalStartTag(StringBuffer buf) throws WMDocumentException {
        referenceNode.appendOriginalStartTag(buf);
    }

    public String getAttributeValue(Name namespaceUri, Name attrName) {
        return referenceNode.getAttributeValue(namespaceUri, attrName);
    }

    public Node getClone() {
        return new ProxyNode(this);
    }

    public int getEndSourceIndex() {
        return referenceNode.getEndSourceIndex();
    }

    int getEndStartTagIndex() {
        return referenceNode.getEndStartTagIndex();
    }

    public Attribute getFirstAttribute() {
        return referenceNode.getFirstAttribute();
    }

    public Node getFirstChild() throws WMDocumentException {
        return referenceNode.getFirstChild();
    }

    public NamespaceDecl getFirstNamespaceDecl() {
        return referenceNode.getFirstNamespaceDecl();
    }

    public HtmlType getHtmlType() {
        return referenceNode.getHtmlType();
    }

    public Node getLastChild() throws WMDocumentException {
        return referenceNode.getLastChild();
    }

    public Name getLocalName() {
        return referenceNode.getLocalName();
    }

    public Name getNamespacePrefix() {
        return referenceNode.getNamespacePrefix();
    }

    public Name getNamespaceUri() {
        return referenceNode.getNamespaceUri();
    }

    public NamespaceDecl getNextNamespaceDecl(NamespaceDecl begin) {
        return referenceNode.getNextNamespaceDecl(begin);
    }

    public Node getNextSiblingOfChild(Node child) throws WMDocumentException {
        return referenceNode.getNextSiblingOfChild(child);
    }

    public int getNodeType() {
        return referenceNode.getNodeType();
    }

    public String getNodeTypeString() {
        return referenceNode.getNodeTypeString();
    }

    public Node getParent() {
        return referenceNode.getParent();
    }

    public int getPosition() {
        return referenceNode.getPosition();
    }

    public Node getPreviousSiblingOfChild(Node child) {
        return referenceNode.getPreviousSiblingOfChild(child);
    }

    /**
     * Returns the wrapped node itself, which is the only way to reach the real node behind a
     * proxy.
     */
    public Node getReferenceNode() {
        return referenceNode;
    }

    public int getStartSourceIndex() {
        return referenceNode.getStartSourceIndex();
    }

    public String getText() throws WMDocumentException {
        return referenceNode.getText();
    }

    public String getTextAsData() throws WMDocumentException {
        return referenceNode.getTextAsData();
    }

    public String getTextOfChildren() throws WMDocumentException {
        return referenceNode.getTextOfChildren();
    }

    public boolean isComplete() {
        return referenceNode.isComplete();
    }

    public void isComplete(boolean complete) {
        referenceNode.isComplete(complete);
    }

    /**
     * Always true, so loops that skip false nodes (Reconstituter.recurse, the sibling walks in
     * SiblingRegionNode) pass over the proxy and never process the same real node twice.
     */
    public boolean isFalseNode() {
        return true;
    }

    /**
     * Combines the wrapped node's type string with its position, for example "<type> - Reference
     * node 4". No text of the wrapped node is read.
     */
    public String toString() {
        return new StringBuffer(String.valueOf(getNodeTypeString())).append(" - Reference node ").append(referenceNode.getPosition()).toString();
    }
}
