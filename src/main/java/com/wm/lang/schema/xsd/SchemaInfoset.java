/*
 * Parses one XSD source into a document and keeps the root element, along with its targetNamespace
 * and its two form-default flags, so the compile passes can read them without parsing again.
 * Everything is read once in the constructor. The compiler passes later overwrite only the target
 * namespace field, and they do it directly on the instance.
 */
package com.wm.lang.schema.xsd;

import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.Name;

import java.io.IOException;

class SchemaInfoset
{
	protected static final Name TARGET_NAMESPACE = Name.create("targetNamespace");
	protected static final Name ATTRIBUTE_FORM_DEFAULT = Name.create("attributeFormDefault");
	protected static final Name ELEMENT_FORM_DEFAULT = Name.create("elementFormDefault");

	XSDSource _source;

	ElementNode _schema;

	String _targetNS;

	boolean _attributeFormDefaultQualified;

	boolean _elementFormDefaultQualified;

	/**
	 * Loads the whole document before reading any attributes, and treats its first element as the
	 * schema root. A missing form-default attribute leaves the flag false, and so does any value
	 * other than exactly "qualified", such as "unqualified" or "Qualified".
	 */
	SchemaInfoset(XSDSource source) throws WMDocumentException, IOException
	{
		Document doc = new Document(source.getSource(), null, null, false, true);
		doc.completeLoad();
		_schema = (ElementNode)doc.getFirstElement();
		_source = source;
		_targetNS = _schema.getAttributeValue(null, TARGET_NAMESPACE);

		String attrFormDefault = _schema.getAttributeValue(null,
			ATTRIBUTE_FORM_DEFAULT);
		String elementFormDefault = _schema.getAttributeValue(null,
			ELEMENT_FORM_DEFAULT);

		_attributeFormDefaultQualified = (attrFormDefault != null) &&
			attrFormDefault.equals("qualified");
		_elementFormDefaultQualified = (elementFormDefault != null) &&
			elementFormDefault.equals("qualified");
	}

	boolean getAttributeFormDefaultQualified()
	{
		return _attributeFormDefaultQualified;
	}

	boolean getElementFormDefaultQualified()
	{
		return _elementFormDefaultQualified;
	}
	
	ElementNode getSchema()
	{
		return _schema;
	}

	XSDSource getSource()
	{
		return _source;
	}
	
	String getTargetNamespace()
	{
		return _targetNS;
	}
}
