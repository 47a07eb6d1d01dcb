/* Replacement for the old XPath API class org.apache.xalan.xpath.XObject: the value of an XPath
   expression (node set, boolean, number or string) with the XPath conversions to boolean and the
   node set access. */
package org.apache.xalan.xpath;

import org.w3c.dom.NodeList;

public class XObject {

  /** A Boolean, Double, String or (for XNodeSet) NodeList. */
  protected Object m_obj;

  public XObject(Object obj) {
    m_obj = obj;
  }

  /** The value as a Java object (NodeList, Boolean, Double or String). */
  public Object object() {
    return m_obj;
  }

  /** The XPath boolean() of the value. */
  public boolean bool() {
    if (m_obj instanceof Boolean) {
      return ((Boolean) m_obj).booleanValue();
    }
    if (m_obj instanceof Double) {
      double d = ((Double) m_obj).doubleValue();
      return d != 0 && !Double.isNaN(d);
    }
    if (m_obj instanceof String) {
      return ((String) m_obj).length() > 0;
    }
    if (m_obj instanceof NodeList) {
      return ((NodeList) m_obj).getLength() > 0;
    }
    return false;
  }

  /** The node set; an error if the value is none. */
  public NodeList nodeset() throws javax.xml.transform.TransformerException {
    throw new javax.xml.transform.TransformerException("Can not convert " + m_obj + " to a node set");
  }
}
