/*
 * Sample Reconstituter that counts the real nodes and elements it visits. For an element whose
 * HTML type names a URL attribute that has a value, it appends a fixed suffix to that value. It
 * then returns true, so the element's start tag is regenerated in the output instead of being
 * copied from the source.
 */
package com.wm.lang.xml;

import com.wm.lang.xml.token.HtmlType;
import com.wm.util.Name;

class TestReconstituter extends Reconstituter {

    int realNodeCount;
    int realElementCount;

    TestReconstituter(Document doc) throws WMDocumentException {
        super(doc);
    }

    public boolean updateNode(Node node) throws WMDocumentException {
        ++realNodeCount;
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            ++realElementCount;
            HtmlType type = node.getHtmlType();
            if (type != null) {
                Name urlAttrName = type.urlAttribute;
                if (urlAttrName != null) {
                    String value = node.getAttributeValue(null, urlAttrName);
                    if (value != null) {
                        // Returning true after the attribute changes makes Reconstituter.recurse
                        // write the generated start tag, so the new value shows up in the output.
                        node.assignAttribute(null, urlAttrName, new StringBuffer(value).append("#AlexWasHere").toString());
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
