package com.wm.xsd.encoding;

import com.wm.util.QName;
import com.wm.xsd.coder.BaseComponentCoder;
import com.wm.xsd.coder.IComponentCoder;
import com.wm.xsd.coder.IContext;
import com.wm.xsd.coder.ITags;
import com.wm.xsd.component.XSAttributeReference;

/**
 * AttributeRefCoder implements the IComponentCoder interface to provide
 * a SAX-like string event stream of XML Schema elements (start and end tags)
 * for encoding an XML Schema component of type
 * com.wm.xsd.component.XSAttributeReference.
 * 
 * @see	IComponentCoder
 * @see IContext
 * @see ITags
 * @see XSAttributeReference
 */
public class AttributeRefCoder extends BaseComponentCoder
	implements IComponentCoder {
	
	/**
	 * Create an array containing the closing tag for the XML Schema attribute 
	 * element.
	 * @param	component	an Object of type com.wm.xsd.component.XSAttributeReference
	 * @param	context		an IContext instance whose inScopeNamespaces are used 
	 * 						in composing the namespace qualified names used in the 
	 * 						XML Schema attribute element
	 * @return	an ITags instance containing the closing XML Schema attribute 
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
	 * @param	component	an Object of type com.wm.xsd.component.XSAttributeReference
	 * @param	context		an IContext instance whose inScopeNamespaces are used in 
	 * 						composing the namespace qualified names used in the 
	 * 						XML Schema attribute element
	 * @return	an ITags instance containing the opening XML Schema attribute 
	 * 			element tag
	 * @see BaseComponentCoder
	 * @see IContext
	 * @see ITags
	 */
	// When an array type value is present, it is written as a
	// wsdl:arrayType attribute holding a qualified name.
	public ITags createStartTags(Object component, IContext context) {
		// An attribute reference never has a body, so it is always written as a self-closing tag.
		ITags tags = getTags(context);
		XSAttributeReference attrRef = (XSAttributeReference) component;
		
		QName refQName = attrRef.getQName();	
		boolean required = attrRef.getRequired();	
		QName arrayTypeValue =  attrRef.getArrayTypeValue();
		
		StringBuffer buf = new StringBuffer();
		synchronized(buf) {
			buf.append('<');
			buf.append("xsd:attribute");
			// The reference name is always qualified with a prefix, unlike a scope-0 attribute
			// declaration, which uses only its local name.
			buf.append(composeAttribute("ref", composeQName(refQName, context)));
			
			if (required) {
				buf.append(composeAttribute("use", "required"));
			}
			if (arrayTypeValue != null) {
				buf.append(composeAttribute("wsdl:arrayType", composeQName(arrayTypeValue, context)));
			}
			buf.append("/>");
		}		
		tags.add(buf.toString());	
		tags.setEmptyTag(true);	
		return tags;
	}
}
