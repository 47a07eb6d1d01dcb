/* Replacement for the old XPath API interface org.apache.xalan.xpath.XPathSupport: what an XPath
   evaluation needs from its environment, here the handlers of extension function namespaces. */
package org.apache.xalan.xpath;

public interface XPathSupport {

  void addExtensionNamespace(String uri, ExtensionFunctionHandler handler);

  /** The handler registered for the namespace, or null. */
  ExtensionFunctionHandler getExtensionFunctionHandler(String uri);
}
