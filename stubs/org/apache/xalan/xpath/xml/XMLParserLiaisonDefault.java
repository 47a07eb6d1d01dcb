/* Replacement for the old XPath API class org.apache.xalan.xpath.xml.XMLParserLiaisonDefault:
   the default XPathSupport, holding the extension function handlers by namespace. */
package org.apache.xalan.xpath.xml;

import java.util.Hashtable;

import org.apache.xalan.xpath.ExtensionFunctionHandler;
import org.apache.xalan.xpath.XPathSupport;

public class XMLParserLiaisonDefault implements XPathSupport {

  private final Hashtable handlers = new Hashtable();

  public XMLParserLiaisonDefault() {
  }

  public void addExtensionNamespace(String uri, ExtensionFunctionHandler handler) {
    handlers.put(uri, handler);
  }

  public ExtensionFunctionHandler getExtensionFunctionHandler(String uri) {
    return (ExtensionFunctionHandler) handlers.get(uri);
  }
}
