package com.wm.lang.xml;

import com.wm.lang.xml.resources.WMDocumentExceptionBundle;

/**
 * Document reconstituter -- reconstitutes a document to text, giving the
 * application layer a chance to update nodes with modified attributes.
 */
public abstract class Reconstituter
{
	Document	doc;
	StringBuffer	sb;
	int		sourceStart = 0;

/**
 * Constuctor requires an XML document.
 *
 */
public Reconstituter(Document xmlDocument) throws WMDocumentException
{
	// Only the WM parser fills sourceBuffer and the source indexes that reconstitute copies from,
	// so other documents are rejected here.
	if (!xmlDocument.usesWMParser())
		throw new WMDocumentException(WMDocumentExceptionBundle.class, WMDocumentExceptionBundle.SAX_NO_INFO_FOR_WEBTAP, "");
	doc = xmlDocument;
}

/**
 * reconstitute the document to a string buffer one node at a time.
 *
 * reconstitutes the XML document to the <b>sb</b> string buffer one node at
 * a time. The application layer should further override 
 * Reconstituter.updateNode() to process each node.
 */
public void reconstitute(StringBuffer sb) throws WMDocumentException {
	this.sb = sb;
	// Reset so one instance can reconstitute again into another buffer.
	sourceStart = 0;
	recurse(doc);
	// Copies the source text that follows the last regenerated node verbatim.
	if (sourceStart < doc.sourceBuffer.size()) {
		doc.sourceBuffer.appendString(sb, sourceStart, doc.sourceBuffer.size());
    }
}

/**
 * Recursive method used to traverse each node.
 */
void recurse(Node parent) throws WMDocumentException {
	int nodeStart;
	boolean isModified;
	for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
		// The continue also skips recurse, so the whole subtree below a false node is left out.
		if (child.isFalseNode()) continue;
		isModified = updateNode(child);
		// Unchanged, unqualified nodes write nothing here. Their text is copied later from
		// sourceStart as part of a larger verbatim span.
		if (isModified || child.isQualified()) {
			// there is plain text between this child and its predecessor, preserve it
			nodeStart = child.getStartSourceIndex();
			if (sourceStart < nodeStart) {
				doc.sourceBuffer.appendString(sb, sourceStart, nodeStart);
            }
			// elements: regenerate only the start tag, their children are visited below
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				child.appendGeneratedStartTag(sb);
				// Advances only past the start tag, so the children's original text and the end
				// tag are still copied from source.
				sourceStart = child.getEndStartTagIndex();
			}
			else {
				child.appendGeneratedMarkup(sb);
				sourceStart = child.getEndSourceIndex();
			}
		}
		recurse(child);
	}
}

/**
 * called by the Reconstituter class for each node in the document.
 *
 * The application layer may override this method to make changes
 * to the node. A return of <b>true</b> causes the node's generated
 * markup to be written in place of its original source.
 */
public abstract boolean updateNode(Node child) throws WMDocumentException;
}
