package com.wm.xsd.encoding;

import com.wm.util.QName;
import com.wm.util.Strings;
import com.wm.xsd.coder.BaseComponentCoder;
import com.wm.xsd.coder.IComponentCoder;
import com.wm.xsd.coder.IContext;
import com.wm.xsd.coder.ITags;
import com.wm.xsd.component.XSAttribute;
import com.wm.xsd.component.XSComplexContent;
import com.wm.xsd.component.XSComplexType;
import com.wm.xsd.component.XSContentType;
import com.wm.xsd.component.XSSimpleContent;
import com.wm.xsd.component.XSSimpleType;
import com.wm.xsd.util.SimpleTypeHelper;

/**
 * ComplexTypeCoder implements the IComponentCoder interface to provide
 * a SAX-like string event stream of XML Schema elements (start and end tags)
 * for encoding an XML Schema component of type
 * com.wm.xsd.component.XSComplexType.
 * 
 * @see	IComponentCoder
 * @see IContext
 * @see ITags
 * @see XSComplexType
 */
public class ComplexTypeCoder extends BaseComponentCoder implements IComponentCoder {

	/**
	 * Create an array containing the closing tag for the XML Schema "complexType" 
	 * element.
	 * @param	component	an Object of type com.wm.xsd.component.XSComplexType
	 * @param	context		an	IContext instance whose inScopeNamespaces are used in 
	 * 						composing the namespace qualified names used in the XML 
	 * 						Schema complexType element
	 * @return	an ITags instance containing the closing XML Schema complexType element tag
	 */
	public ITags createEndTags(Object component, IContext context) {
		ITags tags = getTags(context);
		XSComplexType cType = (XSComplexType) component;

		// The end tags must mirror the start tags in reverse order. The same attribute-count test
		// chooses between extension and restriction, and the same soap-array test decides whether
		// restriction and complexContent are closed.
		XSContentType content = cType.getContentType(); 
		if (!content.isComplexContent()) {
			if (content.getAttributeDeclarations().length > 0) {
				tags.add(composeEndTag("xsd:extension"));
			} else {        
				tags.add(composeEndTag("xsd:restriction"));
			}
			tags.add(composeEndTag("xsd:simpleContent"));
		} else {
			// Complex content that is not a soap array opened no wrapper, so only complexType is
			// closed.
			if (cType.isSoapArrayType() ) {
				tags.add(composeEndTag("xsd:restriction"));
				tags.add("</xsd:complexContent>");
			}
		}
		tags.add(composeEndTag("xsd:complexType"));
		return tags;
	}


    /**
     * Create an array containing the opening and closing tags for the enclosed XML
     * Schema "complexType" element.
     * @param   component    an Object of type com.wm.xsd.component.XSComplexType
     * @param   context      an IContext instance whose inScopeNamespaces are used
     *                       in composing the namespace qualified names used in the
     *                       complexType element
     * @return  an ITags instance containing the opening and closing XML Schema
     *          tags.
     */
	public ITags createStartTags(Object component, IContext context) {
		ITags tags = getTags(context);
		XSComplexType cType = (XSComplexType) component;

		XSContentType content = cType.getContentType(); 
        // For simple content, a null base type name is filled in from the simple type. The
        // soap-array branch uses the value exactly as it is set on the type.
        QName baseTypeName 	  = cType.getBaseTypeName();
		boolean hasComplexContent = content.isComplexContent();

		StringBuffer buf = new StringBuffer();
		synchronized(buf) {
			buf.append('<');
			buf.append("xsd:complexType");

            QName typeQName = cType.getQName();
            // An anonymous type gets no name attribute.
            if (typeQName != null) {
				buf.append(composeAttribute("name", typeQName.getNCName()));		
            }
			if (hasComplexContent) {
				XSComplexContent complexCont = (XSComplexContent) content;
				if (complexCont.isMixed()) {
					buf.append(composeAttribute("mixed", "true"));
				}
			}
			buf.append('>');
		}
		
		tags.add(buf.toString());		
		
        // Only soap array types get an explicit complexContent/restriction wrapper here. Mixed
        // complex content gets its wrapper from ComplexContentCoder.
        if (hasComplexContent) {
            if (cType.isSoapArrayType()) {
			    tags.add("<xsd:complexContent>");
                String rst = 
                    Strings.cat("<xsd:restriction", 
                    composeAttribute("base", composeQName(baseTypeName, context)), ">");
		        tags.add(rst);
            }
        }
		if (!hasComplexContent) {
			tags.add("<xsd:simpleContent>");
            
            // Content that is not complex content is cast to XSSimpleContent. Any other content
            // type throws ClassCastException.
            XSSimpleContent	simpleCont = (XSSimpleContent) content;
            XSAttribute[] attrs = simpleCont.getAttributeDeclarations();

			XSSimpleType xstype = simpleCont.getSimpleType();
            xstype.getQName();
                
            if (baseTypeName == null) {
                baseTypeName = SimpleTypeHelper.getBaseTypeQName(xstype.getSimpleType());
            }

            String baseName = composeQName(baseTypeName, context);

            // With attributes, the simple content is written as an extension of the base. Without
            // them, it is written as a restriction. createEndTags uses the same count to pick the
            // matching end tag.
            if (attrs.length > 0) {
                String ext = Strings.cat("<xsd:extension",
                            composeAttribute("base", baseName), ">");
                tags.add(ext);
            }
            else {
                String rst = Strings.cat("<xsd:restriction",
                             composeAttribute("base", baseName), ">");
                tags.add(rst);
            }
        }
		
		return tags;
	}
}
