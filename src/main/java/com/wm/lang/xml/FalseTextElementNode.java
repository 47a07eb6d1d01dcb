package com.wm.lang.xml;

import com.wm.lang.xml.token.HtmlType;
import com.wm.util.Name;

/**
 * Holds its text directly rather than in child nodes.
 */
class FalseTextElementNode extends HtmlElementNode {

	String text;

	FalseTextElementNode(Document doc, String val, Name name, HtmlType type)	{
		super(doc, name, type);

		text = val;
	}

	FalseTextElementNode(FalseTextElementNode node)	{
		super(node);
		text = node.text;
	}

	/**
	 * Get a copy of this node.
	 * @see Node#getClone()
	 */
	public Node getClone() {
		return new FalseTextElementNode(this);
	}

	/** Get the element text.
	 * @see Node
	 * @return The node's text
	 */
	public String getText() {
		// Returns the stored text; children are not consulted.
		return text;
	}

	/** 
	  * A false text element node is always complete
	  * 
	  * @see Node#isComplete()
	  */
	public boolean isComplete()	{		
		// Always complete, so no tokens are ever pulled on its behalf.
		return true;
	}

	/**
	 * @see Node#isFalseNode()
	 * @return Always true
	 */
	public boolean isFalseNode()	{
		return true;
	}

	/**
	 * Can this node be returned by a query.
	 *
	 * @return Always true
	 */
	public boolean isQueryReturnable()	{
		return true;
	}

}
