/*
 * Holds the character range in the document's source buffer that a node came from. The range is
 * copied from a token, from another node, or left at -1 when none exists. appendOriginalMarkup
 * first has the tree builder process tokens until the node is complete, then copies that range
 * from the source. It falls back to generated markup when the node has no source.
 */
package com.wm.lang.xml;

import com.wm.lang.xml.token.Token;

public abstract class SourceNode extends Node {

    int startSourceIndex;
    int endSourceIndex;

    SourceNode() {
        this(null);
    }

    public SourceNode(Document document) {
        super(document);
        // -1 marks a node with no source text. appendOriginalMarkup tests this to choose generated
        // markup instead.
        startSourceIndex = -1;
        endSourceIndex = -1;
    }

    protected SourceNode(Document document, Token token) {
        super(document);
        startSourceIndex = token.getStartSourceIndex();
        endSourceIndex = token.getEndSourceIndex();
    }

    protected SourceNode(SourceNode node) {
        super(node);
        startSourceIndex = node.startSourceIndex;
        endSourceIndex = node.endSourceIndex;
    }

    public void appendOriginalMarkup(StringBuffer buf) throws WMDocumentException {
        // Has the tree builder process tokens until this node is complete or the builder reports
        // no more tokens, so the end index is final before it is read.
        while (!isComplete() && document.getTreeBuilder().processNextToken()) {
        }
        // Append original source when available, otherwise generated markup.
        if (startSourceIndex < 0) {
            appendGeneratedMarkup(buf);
        } else {
            document.sourceBuffer.appendString(buf, startSourceIndex, endSourceIndex);
        }
    }

    int getEndSourceIndex() {
        return endSourceIndex;
    }

    int getStartSourceIndex() {
        return startSourceIndex;
    }
}
