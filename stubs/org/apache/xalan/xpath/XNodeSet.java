/* Replacement for the old XPath API class org.apache.xalan.xpath.XNodeSet: a node set value. */
package org.apache.xalan.xpath;

import org.w3c.dom.NodeList;

public class XNodeSet extends XObject {

  public XNodeSet(NodeList nodes) {
    super(nodes);
  }

  public NodeList nodeset() {
    return (NodeList) m_obj;
  }
}
