package com.wm.xsd.component;

import com.wm.xsd.graph.XSNode;

import java.util.ArrayList;
import java.util.List;

public class XSComplexContent extends XSContentType {

	private boolean 		_mixed;
	private XSModelGroup 	_contentModel;

	XSComplexContent(XSModelGroup contentModel) {
		_contentModel = contentModel;
		// XSContentType leaves _attributes unset, so it must be created here before
		// addAttributeDeclaration can be used.
		_attributes = new ArrayList();
	}

	public boolean isComplexContent() {
		return true;
	}
	
	/**
	 * Gets the content model.
	 *
	 * @return The content model.
	 */
	public XSModelGroup getContentModel() {
		return _contentModel;
	}
	
	/**
	 * Sets the content model.
	 *
	 * @param contentModel The content model.
	 */
	public void setContentModel(XSModelGroup contentModel) {
		_contentModel = contentModel;
	}
	
	/**
	 * Answer whether this content type is mixed.
	 *
	 * @return <code>true</code> if the content type is mixed,
	 *	<code>false</code> otherwise.
	 */
	public boolean isMixed() {
		return _mixed;
	}
	
	/**
	 * Specifies whether this content type is mixed or not.
	 * @param mixed
	 *			<code>true</code> if the content type is mixed,
	 *			<code>false</code> otherwise.
	 */
	public void setMixed(boolean mixed) {
		_mixed = mixed;
	}

	/**
	 * The content model comes first, then the attributes in the order they were added. With no
	 * content model, the first edge is null.
	 */
	public XSNode[] edges() {
		List children = new ArrayList();
		children.add(_contentModel);
		XSAttribute[] attributeDeclarations = getAttributeDeclarations();
		for (int i = 0; i < attributeDeclarations.length; i++) {
			children.add(attributeDeclarations[i]);
		}
		XSNode[] edges = new XSNode[children.size()];
		children.toArray(edges);
		return edges;
	}

}
