package com.wm.xsd.encoding;

import com.wm.xsd.coder.BaseComponentCoder;
import com.wm.xsd.coder.IComponentCoder;
import com.wm.xsd.coder.IContext;
import com.wm.xsd.coder.ITags;
import com.wm.xsd.component.XSAny;
import com.wm.xsd.component.XSElementParticle;

/**
 * AnyCoder implements the IComponentCoder interface to provide
 * a SAX-like string event stream of XML Schema elements (start and end tags)
 * for encoding an XML Schema component of type
 * com.wm.xsd.component.XSAny.
 * 
 * @see	IComponentCoder
 * @see IContext
 * @see ITags
 * @see XSElementParticle
 */
public class AnyCoder extends BaseComponentCoder implements IComponentCoder {

	/**
	 * Create an array containing the closing tag for the XML Schema
	 * element.
	 * @param	component	an Object of type com.wm.xsd.component.XSAny
	 * @param	context		an IContext instance whose inScopeNamespaces are
	 * 						used in composing the namespace qualified name of the 
	 * 						enclosing "complexType" element.
	 * @return	an ITags instance containing the closing XML Schema "any" element tag
	 */
	public ITags createEndTags(Object component, IContext context) {
		ITags tags = getTags(context);
		tags.add(composeEndTag("xsd:any"));
		return tags;
	}

	/**
	 * Create an array containing the opening and closing tags for the enclosed XML Schema 
	 * "any" element.
	 * @param	component	an Object of type com.wm.xsd.component.XSAny
	 * @param	context		an	IContext instance whose inScopeNamespaces are used in
	 * 						composing the namespace qualified names used in the "any" element
	 * @return	an ITags instance containing the opening and closing XML Schema "any" element tags.
	 */
	public ITags createStartTags(Object component, IContext context) {
		ITags tags = getTags(context);
		XSAny any = (XSAny) component;
		// Occurrence limits are taken from the component visited just before this one, which must
		// not be null.
		Object preComp = context.previousComponent();
		StringBuffer buf = new StringBuffer();
		synchronized(buf) {
			buf.append('<');
			buf.append("xsd:any");
			buf.append(composeAttribute("processContents", "lax"));
			// The class must match exactly, so a subclass of XSElementParticle writes no
			// occurrence attributes.
			if (preComp.getClass() == XSElementParticle.class) {
				int minOccurs = ((XSElementParticle)preComp).getMinOccurs();
				int maxOccurs = ((XSElementParticle)preComp).getMaxOccurs();
				// minOccurs and maxOccurs are left out when they equal 1, since 1 is the XML
				// Schema default for both.
				if (minOccurs != 1) {
					buf.append(composeAttribute("minOccurs", String.valueOf(minOccurs)));
				}
				if (maxOccurs != 1) {
					// -1 is XSParticle.UNBOUNDED, written as in ElementCoder.
					buf.append(composeAttribute("maxOccurs", maxOccurs == -1 ? "unbounded" : String.valueOf(maxOccurs)));
				}
			}
			
			buf.append("/>");
		}		
		tags.add(buf.toString());
		tags.setEmptyTag(true);
		return tags;
	}
}
