package com.wm.lang.xml;

import com.wm.lang.xml.token.HtmlType;
import com.wm.util.Name;

/** Represents a region node that carries its own custom element name.
  */
class CustomRegionNode extends GeneralRegionNode
{
  Name localname;
  HtmlType htmlType;

  private CustomRegionNode (CustomRegionNode source)
  {
    super(source);
    localname = source.localname;
    htmlType = source.htmlType;
  }

  CustomRegionNode (Document document, Name localname, HtmlType htmlType)
  {
    super(document);
    this.localname = localname;
    this.htmlType = htmlType;
  }

  public void addChild (Node child)
  {
    children.addElement(child);
    child.parent = this;
  }

  public void addFosterChild (Node child)
  {
    children.addElement(child);
  }

  void appendGeneratedEndTag (StringBuffer sb)
  {
    sb.append("</");
    sb.append(localname);
    sb.append('>');
  }

  public boolean appendGeneratedStartTag (StringBuffer sb)
  {
    sb.append('<');
    sb.append(localname);
    sb.append('>');
    return false;
  }

  public void appendOriginalMarkup (StringBuffer sb) throws WMDocumentException
  {
    for (int i=0; i < children.size(); i++) {
      Node child = (Node) children.elementAt(i);
      child.appendOriginalMarkup(sb);
    }
  }

  /** Gets the kind of node.
    */
  public int getNodeType() { return 2; }

  public Node getClone()
  {
    return new CustomRegionNode(this);
  }

  public Node getFirstChild() throws WMDocumentException
  {
    if (children.size() == 0) {
      return null;
    }
    return (Node) children.elementAt(0);
  }

  public HtmlType getHtmlType()
  {
    return htmlType;
  }

  public Node getLastChild() throws WMDocumentException
  {
    if (children.size() == 0) {
      return null;
    }
    return (Node) children.elementAt(children.size()-1);
  }

  public Name getLocalName()
  {
    return localname;
  }

  public Node getNextSiblingOfChild (Node child)
  {
    int count = children.size();

    for (int i=0; i < count; i++) {
      Node node = (Node) children.elementAt(i);
      if (node == child) {
        if (++i == count) {
          return null;
        }
        return (Node) children.elementAt(i);
      }
    }
    return null; // Child not found
  }

  public Node getPreviousSiblingOfChild (Node child)
  {
    Node result = null;

    int count = children.size();

    for (int i=0; i < count; i++) {
      Node node = (Node) children.elementAt(i);
      if (node == child) {
        return result;
      }
      result = node;
    }
    return null; // Child not found
  }

  public String getText() throws WMDocumentException
  {
    StringBuffer sb = new StringBuffer();

    if (htmlType != null && htmlType.squeeze == false) {
      appendText(sb, true);
    }
    else {
      appendSqueezedText(sb, true, false);
    }
    return sb.toString();
  }

  /** Indicates whether the node is complete.
    *
    * @return true  This node is always complete.
    */
  public boolean isComplete()
  {
    return true;
  }

  /** Indicates whether or not this node is a "false node".
    */
  public boolean isFalseNode()
  {
    return true;
  }

  /** Tells whether or not a document query should return the node as a
    * match.
    *
    * @return true  This node is always queryable.
    */
  public boolean isQueryReturnable()
  {
    return true;
  }
}
