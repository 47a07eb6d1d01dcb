package com.wm.xsd.encoding;

import com.wm.util.QName;
import com.wm.xsd.coder.BaseComponentCoder;
import com.wm.xsd.coder.IComponentCoder;
import com.wm.xsd.coder.IContext;
import com.wm.xsd.coder.ITags;
import com.wm.xsd.component.XSElement;
import com.wm.xsd.component.XSElementParticle;
import com.wm.xsd.component.XSTypeDefinition;

/**
 * The <code>ElementCoder</code> codes an {@link com.wm.xsd.component.XSElement
 * XSElement} component in the following fashion (where [...] is optional):
 *          <br>
 * <pre>
 *		<element name="name" [type="typename"]|ref="QName"
 *					 [minOccurs=m] [maxOccurs=n]>
 *			[<simpleType>]
 *			[...]
 *			[</simpleType>]
 *		</element>
 * </pre>
 */
public class ElementCoder extends BaseComponentCoder implements IComponentCoder
{
    /**
     * @see com.wm.xsd.coder.IComponentCoder#createEndTags(Object, IContext)
     */
    public ITags createEndTags(Object component, IContext context)
    {
        ITags tags = getTags(context);
        // This end tag is added even when createStartTags self-closed the element. The empty-tag
        // flag set there is the only mark of that case.
        tags.add(composeEndTag("xsd:element"));

        return tags;
    }


    /**
     * @see com.wm.xsd.coder.IComponentCoder#createStartTags(Object, IContext)
     */
    public ITags createStartTags(Object component, IContext context)
    {
        ITags tags = getTags(context);

        XSElement  elem = (XSElement) component;
        Object     preComp = context.previousComponent();

        boolean    nillable = elem.isNillable();
        XSTypeDefinition type = elem.getTypeDefinition();
        QName     typeQName = type != null ? type.getQName() : null;

        // 1. create <element name=>
        StringBuffer buf = new StringBuffer();

        synchronized (buf)
        {
            buf.append('<');
            buf.append("xsd:element");

            // scope 0: unqualified local name, otherwise qualified name
            QName   elemQName    = elem.getQName();
            String  elemName     =  elem.getScope() == 0
								  ? elemQName.getNCName()
        					      : composeQName(elemQName, context);
            buf.append(composeAttribute("name", elemName));

            // 2. if nillable, compose the nillable attribute
            if (nillable)
                buf.append(composeAttribute("nillable", "true"));

            // 3. if type exists, do type attribute
            if (typeQName != null)
            {
                buf.append(composeAttribute("type",
                                            composeQName(typeQName, context)));
            }

            // 4. if element is within a particle, do min and max occurs
            if (preComp.getClass() == XSElementParticle.class)
            {
                // Only a previous component that is exactly an XSElementParticle supplies
                // occurrence bounds. A maxOccurs of -1 means unbounded.
                String maxOccurStr = "unbounded";

                int    minOccurs = ((XSElementParticle)preComp).getMinOccurs();
                int    maxOccurs = ((XSElementParticle)preComp).getMaxOccurs();

                if (maxOccurs != -1)
                    maxOccurStr = String.valueOf(maxOccurs);

                // Values equal to the XML Schema default of 1 are left out. For example, min 0 and
                // max -1 give minOccurs="0" maxOccurs="unbounded", while min 1 and max 1 give
                // neither attribute.
                if (minOccurs != 1)
                    buf.append(composeAttribute("minOccurs",
                                                String.valueOf(minOccurs)));

                if (maxOccurs != 1)
                    buf.append(composeAttribute("maxOccurs", maxOccurStr));
            }

            // A typed element has no inline type, so its start tag self-closes. An untyped element
            // stays open for a nested anonymous type.
            if (typeQName != null)
            {
                buf.append("/>");
            }
            else
            {
                buf.append('>');
            }
        }

        tags.add(buf.toString());

        // The empty-tag flag is set exactly when the start tag was closed with "/>".
        if (typeQName != null)
            tags.setEmptyTag(true);

        return tags;
    }

}
