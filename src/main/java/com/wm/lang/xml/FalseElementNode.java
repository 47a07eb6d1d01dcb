package com.wm.lang.xml;

import com.wm.lang.xml.token.HtmlType;
import com.wm.util.Name;

/**
 * A false node is skipped when markup is generated and when text is collected, yet queries may
 * still return it.
 */
class FalseElementNode extends HtmlElementNode {

	FalseElementNode(Document doc, Name name, HtmlType type)	{
		super(doc, name, type);
	}

	FalseElementNode(FalseElementNode node)	{
		super(node);
	}

	/**
	 * Gets (a clone of) the node.
	 *
	 * @see SourceNode
	 * @return  A clone of this node.
	 */
	public Node getClone()
	{
	   return (Node)new FalseElementNode(this);
	}

	/**
	 * @see Node
	 * @return  Always true
	 */
	public boolean isFalseNode()	{
		return true;
	}

	/**
	  * Can this node be returned by a query.
	  * @see Node
	  * @return Always true
	  */
	public boolean isQueryReturnable()	{
		return true;
	}

}
