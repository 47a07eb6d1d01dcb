/*
 * Defines the three XPath queries that XPathUtils forwards, once per call, to an instance of the
 * class named by the init property XPathUtils.ImplementingClass; XPathUtilsImpl answers them with
 * Xalan.
 */
package iaik.ixsil.util;

import iaik.ixsil.exceptions.XPathUtilsException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public interface XPathUtilsInterface {
  public NodeList selectNodeSet(Node contextNode,
                                String xPathExpr,
                                Node resolverNode,
                                String additionalNSPrefixes,
                                NodeList hereResult)
      throws XPathUtilsException;

  /**
   * XPathUtilsImpl throws unless the node set holds exactly one node and that node is an Element.
   */
  public Element selectElement(Node contextNode,
                               String xPathExpr,
                               Node resolverNode,
                               String additionalNSPrefixes,
                               NodeList hereResult)
      throws XPathUtilsException;

  /**
   * XPathUtilsImpl converts the raw XPath result to a boolean.
   */
  public boolean selectBoolean(Node contextNode,
                               String xPathExpr,
                               Node resolverNode,
                               String additionalNSPrefixes,
                               NodeList hereResult)
      throws XPathUtilsException;

}
