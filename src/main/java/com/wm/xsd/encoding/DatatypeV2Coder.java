/*
 * Writes the simpleType and restriction wrapper for a version-2 Datatype, with the same pairing
 * rule as the legacy coder. Both methods emit nothing when the previous component is exactly an
 * XSSimpleType from simple content. Unlike the legacy coder, the base is taken from the datatype
 * itself rather than from an enclosing Datatype, and no built-in name mapping is applied.
 */
package com.wm.xsd.encoding;

import com.wm.lang.schema.datatypev2.Datatype;
import com.wm.util.QName;
import com.wm.util.Strings;
import com.wm.xsd.coder.BaseComponentCoder;
import com.wm.xsd.coder.IComponentCoder;
import com.wm.xsd.coder.IContext;
import com.wm.xsd.coder.ITags;
import com.wm.xsd.component.XSSimpleType;
import com.wm.xsd.util.SimpleTypeHelper;

/**
 * The <code>DatatypeV2Coder</code> codes a {@link com.wm.lang.schema.datatypev2.Datatype
 * Datatype} component in the following fashion (where [...] is optional):
 *          <br>
 * <pre>
 *			[<simpleType name="name">]
 *			<restriction [base="baseTypeName"]>
 *				<facet .../>
 *			</restriction>
 *			[</simpleType>]
 * </pre>
 */
public class DatatypeV2Coder extends BaseComponentCoder implements IComponentCoder
{
    /**
     * @see com.wm.xsd.coder.IComponentCoder#createEndTags(Object, IContext)
     */
    public ITags createEndTags(Object component, IContext context)
    {
        ITags tags = getTags(context);

        boolean isFromSimpleContent = false;

        // determine if parent is simpleContent
        Object preComp = context.previousComponent();

        // This must match the check in createStartTags, so that end tags are emitted exactly when
        // start tags were.
        if (preComp.getClass() == XSSimpleType.class)
        {
        	XSSimpleType xss = (XSSimpleType) preComp;
            isFromSimpleContent = xss.isFromSimpleContent();
        }

        if (! isFromSimpleContent)
        {
	        tags.add(composeEndTag("xsd:restriction"));
	        tags.add(composeEndTag("xsd:simpleType"));
	    }

        return tags;
    }


    /**
     * @see com.wm.xsd.coder.IComponentCoder#createStartTags(Object, IContext)
     */
    public ITags createStartTags(Object component, IContext context)
    {
        ITags tags = getTags(context);
		Datatype dType = (Datatype) component;
		// Read up front, but only used when the simpleType is actually written.
		Datatype baseType = dType.getBase();

        boolean isFromSimpleContent = false;

        // determine if parent is simpleContent
        Object preComp = context.previousComponent();
        QName typeQName = dType.getQName();

        // An exact XSSimpleType predecessor supplies the name, replacing the datatype's own name
        // even when it is null.
        if (preComp.getClass() == XSSimpleType.class)
        {
        	XSSimpleType xss = (XSSimpleType) preComp;

			typeQName = xss.getQName();
            isFromSimpleContent = xss.isFromSimpleContent();
        }

        if (! isFromSimpleContent)
        {
        	QName baseTypeQName = null;

			// The base datatype's QName is preferred, and SimpleTypeHelper derives one from dType
			// only when getBase returns null. A null result still yields a bare <xsd:restriction>
			// tag.
			baseTypeQName = (baseType != null) ?
								 baseType.getQName() : SimpleTypeHelper.getBaseTypeQName(dType);

            String baseName = baseTypeQName != null ?
		                           	composeQName(baseTypeQName, context)
                                 : null;

	        //1. create start <simpleType name=>
	        StringBuffer buf = new StringBuffer();

	        synchronized (buf)
	        {
	            buf.append('<');
	            buf.append("xsd:simpleType");

             // Leaving out the name attribute makes the simpleType anonymous.
             if (typeQName != null)
	            buf.append(composeAttribute("name", typeQName.getNCName()));

	            buf.append('>');
	        }

	        tags.add(buf.toString());

            //2. create <restriction> start tag

            String rst;

            if (baseName != null)
            {
                rst = Strings.cat("<xsd:restriction",
                                  composeAttribute("base", baseName),
                                                        ">");
            }
            else
            {
                rst = Strings.cat("<xsd:restriction", ">");
            }

            tags.add(rst);
        }

        return tags;
    }
}
