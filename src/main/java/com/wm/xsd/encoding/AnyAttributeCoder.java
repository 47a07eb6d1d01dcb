package com.wm.xsd.encoding;

import com.wm.xsd.coder.BaseComponentCoder;
import com.wm.xsd.coder.IComponentCoder;
import com.wm.xsd.coder.IContext;
import com.wm.xsd.coder.ITags;
import com.wm.xsd.component.XSAnyAttribute;

/**
 * AnyAttributeCoder implements the IComponentCoder interface to provide
 * a SAX-like string event stream of XML Schema elements (start and end tags)
 * for encoding an XML Schema component of type
 * com.wm.xsd.component.XSAnyAttribute.
 * 
 * @see	IComponentCoder
 * @see IContext
 * @see ITags
 * @see XSAnyAttribute
 */
public class AnyAttributeCoder extends BaseComponentCoder
	implements IComponentCoder {
	
	/**
	 * Create an array containing the closing tag for the XML Schema 
	 * "anyAttribute" element.
	 * @param	component	an Object of type com.wm.xsd.component.XSAnyAttribute
	 * @param	context		an IContext instance whose inScopeNamespaces are used in composing
	 * 						the namespace qualified name of the enclosing "complexType" element.
	 * @return	an ITags instance containing the closing XML Schema "anyAttribute" element tag.
	 */
	public ITags createEndTags(Object component, IContext context) {
		// The start tag always closes itself with "/>", so this end tag stands alone.
		ITags tags = getTags(context);
		tags.add(composeEndTag("xsd:anyAttribute"));
		return tags;
	}

	/**
	 * Create an array containing the opening and closing tags for the enclosed XML Schema 
	 * "anyAttribute" element.
	 * @param	component	an Object of type com.wm.xsd.component.XSAnyAttribute
	 * @param	context		an IContext instance whose inScopeNamespaces are used in composing
	 * 						the namespace qualified names used in the complexType element
	 * @return	an ITags instance containing the opening and closing XML Schema tags.
	 */
	public ITags createStartTags(Object component, IContext context) {
		ITags tags = getTags(context);
		XSAnyAttribute any = (XSAnyAttribute) component;

		StringBuffer	buf = new StringBuffer();
		synchronized(buf) {
			buf.append('<');
			buf.append("xsd:anyAttribute");
			buf.append(composeAttribute("processContents", "lax"));
			buf.append("/>");
		}
		
		tags.add(buf.toString());	
		// This marks the tag as already closed by "/>".
		tags.setEmptyTag(true);
		return tags;
	}
}
