package com.wm.xsd.encoding;

import com.wm.util.QName;
import com.wm.xsd.coder.BaseComponentCoder;
import com.wm.xsd.coder.IComponentCoder;
import com.wm.xsd.coder.IContext;
import com.wm.xsd.coder.ITags;
import com.wm.xsd.component.XSAttribute;

/**
 * AttributeCoder implements the IComponentCoder interface to provide
 * a SAX-like string event stream of XML Schema elements (start and end tags)
 * for encoding an XML Schema component of type
 * com.wm.xsd.component.XSAttribute.
 * 
 * @see	IComponentCoder
 * @see IContext
 * @see ITags
 * @see XSAttribute
 */
public class AttributeCoder extends BaseComponentCoder
	implements IComponentCoder {

	/**
	 * Create an array containing the closing tag for an XML Schema "attribute" 
	 * element.
	 * @param	component	an Object of type com.wm.xsd.component.XSAttribute
	 * @param	context		an	IContext instance whose inScopeNamespaces are 
	 * 						used in composing the namespace qualified names used
	 * 						in the XML Schema "attribute" element
	 * @return	an ITags instance containing the closing XML Schema "attribute" 
	 * 			element tag
	 */
	public ITags createEndTags(Object component, IContext context) {
		ITags tags = getTags(context);
		tags.add(composeEndTag("xsd:attribute"));
		return tags;
	}

	/**
	 * Create an array containing the opening tag for an XML Schema "attribute" 
	 * element.
	 * 
	 * @param component
	 *           the component
	 * @param context
	 *           the context stack
	 * @return an ITags instance containing the opening XML Schema "attribute"
	 *         element tag
	 */
	public ITags createStartTags(Object component, IContext context) {
		// getTypeDefinition() must not return null here, but the QName it returns may be null.
		ITags tags = getTags(context);
		XSAttribute attr = (XSAttribute) component;

		QName attrQName = attr.getQName();
		QName typeQName = attr.getTypeDefinition().getQName();
		boolean required = attr.getRequired();

		StringBuffer buf = new StringBuffer();
		synchronized (buf) {
			buf.append('<');
			buf.append("xsd:attribute");
			// Scope 0 writes the local name only; other scopes write a qualified name.
			String attrName = (attr.getScope() == 0) ? attrQName
					.getNCName()
					: composeQName(attrQName, context);
			buf.append(composeAttribute("name", attrName));
			// When a type name is present, the tag closes itself. When it is null, the tag stays
			// open so an inline type can be nested inside, and createEndTags later writes the
			// closing tag.
			if (typeQName != null) {
				buf.append(composeAttribute("type", composeQName(typeQName, context)));
			}
			if (required) {
				buf.append(composeAttribute("use", "required"));
			}
			if (typeQName != null) {
				buf.append("/>");
			} else {
				buf.append('>');
			}
		}

		tags.add(buf.toString());
		// The empty flag has to follow the same test that chose "/>" above. Otherwise the tag and
		// its end tag would not match.
		if (typeQName != null) {
			tags.setEmptyTag(true);
		}
		return tags;
	}
}
