package com.wm.xsd.component;

import com.wm.util.QName;
import com.wm.xsd.graph.XSNode;

/**
 * <code>XSComplexType</code> is a complex type definition
 * component.
 * <p>
 * Application developers would use an <code>XSComponentFactory</code> to
 * create complex type definitions.
 */
public class XSComplexType extends XSTypeDefinition {

	private XSContentType _contentType;
	private QName _baseTypeName;
	private boolean _isSoapArrayType;

	/**
	 * Content type, base type name and the SOAP array flag all start unset: null, null and false.
	 */
	XSComplexType(QName qName) {
		super(qName);
	}

	/**
	 * Tells whether this definition is a SOAP array type.
	 */

	public boolean isSoapArrayType() {
		return _isSoapArrayType;
	}
	
	/**
	 * Indicates whether this component is a reference.
	 *
	 * @return always <code>false</code>.
	 */
	public boolean isReference() {
		return false;
	}

	/**
	 * @param use <code>true</code> if this is a SOAP array type.
	 */
	public void setIsSoapArrayType(boolean use) {
		_isSoapArrayType = use;
	}

	/**
	 * Gets the base type name of the type.
	 *
	 * @return The base type name of the type.
	 */

	public QName getBaseTypeName() {
		return _baseTypeName;
	}
	
	/**
	 * Sets the base type name of this complex type.
	 *
	 * @param baseTypeName
	 * 		The base type name of the complex type.
	 */

	public void setBaseTypeName(QName baseTypeName) {
		_baseTypeName = baseTypeName;
	}

	/**
	 * Gets the content type of this complex type. 
	 *
	 * @return the content type of this complex type.
	 */

	public XSContentType getContentType() {
		return _contentType;
	}

	/**
	 * Sets the content type of this complex type.
	 *
	 * @param contentType
	 * 		The content type of the complex type.
	 */

	public void setContentType(XSContentType contentType) {
		_contentType = contentType;
	}

	/**
	 * Declares the children of the complex type.
	 *
	 * @return <code>XSContentType</code> 
	 */

	public XSNode[] edges() {
		// Always exactly one edge, which is null when no content type has been set. The base type
		// name is only a name, so it is not walked.
		XSNode[] edges = new XSNode[1];
		edges[0] = _contentType;
		return edges;
	}

}
