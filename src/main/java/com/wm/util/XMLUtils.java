/*
 * Static helpers over the com.wm.lang.xml node tree: they walk an element's attribute chain and
 * its child or sibling chain through first/next links, filter nodes by numeric node type, and wrap
 * name checks. Most helpers accept a null element and return null, an empty string or no match
 * rather than throwing.
 */
package com.wm.util;

import com.wm.lang.widl.ParseName;
import com.wm.lang.xml.Attribute;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;

import java.util.Vector;

public class XMLUtils {

  /**
   * Builds the name from the element's namespace URI and local name; a null element gives null
   * instead of a name.
   */
  public static final QName computeQName(ElementNode elementNode) {
    if (elementNode == null) {
      return null;
    }

    return QName.create(elementNode.getNamespaceUri(), 
                 elementNode.getLocalName());
  }

  public static final int countChildren(ElementNode element) throws WMDocumentException {
    int rc = 0;

      return rc;
  }
  
  public static final String getAttributeValue(ElementNode element,Name uri,Name name) {
    return element!=null?element.getAttributeValue(uri,name):null;
  }

  public static final Attribute[] getAttributes(ElementNode element) {
    if (element == null) {
      return null;
    }
    // Follows the getNext chain from the first attribute, so the array keeps attribute order; an
    // element with no attributes yields null, not an empty array, so callers must check for null.
    Attribute attr = element.getFirstAttribute(); 
    if (attr == null) {
      return null;
    }
    Vector list = new Vector(4);
    while (attr != null) {
      list.addElement(attr);
      attr = attr.getNext();
    }
    Attribute[] array = new Attribute[list.size()];
    list.copyInto(array);
    return array;
  }

  public static final String getCharacterData(ElementNode element) throws WMDocumentException {
    if ( element == null) {
      return "";
    }
    Node child = element.getFirstChild();
    StringBuffer sb = new StringBuffer();
    // Only direct children are read, so text nested inside child elements is not included; a null
    // element or one with no text children gives an empty string.
    while (child != null) {
      // node type 3: character data
      if (child.getNodeType() == 3) {
        sb.append(child.getText());
      }
      child = child.getNextSibling();
    }
    return sb.toString();
  }
  /**
   * Returns the first direct child that is an element, skipping text and other node types; null
   * when there is none.
   */
  public static final ElementNode getFirstChildElement(ElementNode node) throws WMDocumentException {
    if (node != null) {
      Node child = node.getFirstChild();
      while (child != null) {
        // node type 2: element
        if (child.getNodeType() == 2) {
          return (ElementNode)child;
        }
        child = child.getNextSibling();
      }
    }
    return null;
  }

  /**
   * Scans forward from the node itself, not from its children, so calling it repeatedly from
   * getFirstChildElement visits each child element in order.
   */
  public static final ElementNode getNextSiblingElement(ElementNode node) throws WMDocumentException {
    if (node != null) {
      Node sibling = node.getNextSibling();
      while (sibling != null) {
        // node type 2: element
        if (sibling.getNodeType() == 2) {
          return (ElementNode)sibling;
        }
        sibling = sibling.getNextSibling();
      }
    }
    return null;
  }

  public static boolean validateNCName(String s) {
      return NCName.validate(s);
   }

  public static boolean validateQName(String theName) {
    // Any exception thrown by the parser is swallowed, so input the parser rejects reports false
    // rather than propagating.
    try {
        if( ParseName.isValidLongName(theName)) {
            return true;
        }
    } catch(Exception e) {
    }

    return false;
  }
  
}
