/* Replacement for the old XPath API class org.apache.xalan.xpath.XPathProcessorImpl: sets up an
   XPath object with its expression and prefix resolver. */
package org.apache.xalan.xpath;

import org.apache.xalan.xpath.xml.PrefixResolverDefault;

public class XPathProcessorImpl {

  /** @param support the environment the expressions will be evaluated in */
  public XPathProcessorImpl(XPathSupport support) {
  }

  public void initXPath(XPath xpath, String expression, PrefixResolverDefault resolver) {
    if (expression == null) {
      throw new IllegalArgumentException("no XPath expression");
    }
    xpath.init(expression, resolver);
  }
}
