package com.wm.xsd.encoding;

import com.wm.xsd.coder.BaseComponentCoder;
import com.wm.xsd.coder.IComponentCoder;
import com.wm.xsd.coder.IContext;
import com.wm.xsd.coder.ITags;
import com.wm.xsd.component.XSComplexContent;

/**
 * ComplexContentCoder implements the IComponentCoder interface to provide
 * a SAX-like string event stream of XML Schema elements (start and end tags)
 * for encoding an XML Schema component of type
 * com.wm.xsd.component.XSComplexContent.
 * 
 * @see	IComponentCoder
 * @see IContext
 * @see ITags
 * @see XSComplexContent
 */
public class ComplexContentCoder extends BaseComponentCoder implements IComponentCoder {

	/**
	 * Create an array containing the closing tag for the XML Schema complexContent 
	 * element, written only for mixed content.
	 * @param	component the XSComplexContent
	 * @param	context		an IContext instance whose inScopeNamespaces are used in 
	 * 						composing the namespace qualified names used in the
	 * 						complexContent element.
	 * @return	an ITags instance containing the closing XML Schema complexContent 
	 * 			element tag
	 */
	public ITags createEndTags(Object component, IContext context) {
		// This uses the same isMixed test as createStartTags, so an end tag is written only when a
		// start tag was. Content that is not mixed produces no complexContent wrapper at all.
		ITags tags = getTags(context);
		XSComplexContent cType = (XSComplexContent) component;

		boolean isMixed = cType.isMixed(); 
		if (isMixed) {
			tags.add(composeEndTag("xsd:complexContent"));
		}
		return tags;
	}

	/**
	 * Create an array containing the opening tag for an XML Schema "complexContent" 
	 * element, written only for mixed content.
	 * @param	component	an XSComplexContent. 
	 * @param	context		an	IContext instance whose inScopeNamespaces are used in 
	 * 						composing the namespace qualified names used in the 
	 * 						XML Schema complexContent element
	 * @return	an ITags instance containing the opening XML Schema complexContent 
	 * 			element tag
	 */
	public ITags createStartTags(Object component, IContext context) {
		// When content is not mixed, the returned ITags is empty and no wrapper element is
		// written.
		ITags tags = getTags(context);
		XSComplexContent cType = (XSComplexContent) component;

		boolean isMixed = cType.isMixed();

		StringBuffer buf = new StringBuffer();
		if (isMixed) {
			synchronized (buf) {
				buf.append('<');
				buf.append("xsd:complexContent");
				buf.append(composeAttribute("mixed", "true"));
				buf.append('>');
			}

			tags.add(buf.toString());
		}
		return tags;
	}
}
