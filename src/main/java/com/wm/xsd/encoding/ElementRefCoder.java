/*
 * Writes a self-closing xsd:element that refers to another element by qualified name. Occurrence
 * bounds are added when the previous component is exactly an XSElementParticle. createEndTags
 * returns null because the start tag already closes itself.
 */
package com.wm.xsd.encoding;

import com.wm.util.QName;
import com.wm.xsd.coder.BaseComponentCoder;
import com.wm.xsd.coder.IComponentCoder;
import com.wm.xsd.coder.IContext;
import com.wm.xsd.coder.ITags;
import com.wm.xsd.component.XSElementParticle;
import com.wm.xsd.component.XSElementReference;

/**
 * The <code>ElementRefCoder</code> codes an component reference in the following
 * fashion (where [...] is optional):
 *          <br>
 * <pre>
 *		<element ref="QName" [minOccurs=m] [maxOccurs=n]>
 * </pre>
 */
public class ElementRefCoder extends BaseComponentCoder implements IComponentCoder
{
    /**
     * @see com.wm.xsd.coder.IComponentCoder#createEndTags(Object, IContext)
     */
    public ITags createEndTags(Object component, IContext context)
    {
		//No end tags for this type
        return null;
    }


    /**
     * @see com.wm.xsd.coder.IComponentCoder#createStartTags(Object, IContext)
     */
    public ITags createStartTags(Object component, IContext context)
    {
        ITags tags = getTags(context);

        XSElementReference eRef = (XSElementReference) component;
        Object preComp = context.previousComponent();

        StringBuffer buf = new StringBuffer();

        synchronized (buf)
        {
            buf.append('<');
            buf.append("xsd:element");

            QName refQName  = eRef.getQName();
            buf.append(composeAttribute("ref", composeQName(refQName, context)));

            // Without a particle predecessor, no minOccurs or maxOccurs is written, which leaves
            // the schema defaults.
            if (preComp.getClass() == XSElementParticle.class)
            {
                String maxOccurStr = "unbounded";

                int minOccurs = ((XSElementParticle)preComp).getMinOccurs();
                int maxOccurs = ((XSElementParticle)preComp).getMaxOccurs();

                // A maxOccurs of -1 stands for unbounded.
                if (maxOccurs != -1)
                    maxOccurStr = String.valueOf(maxOccurs);

                // Bounds equal to 1 are left out. For example, min 0 and max -1 give minOccurs="0"
                // maxOccurs="unbounded", while min 1 and max 1 add nothing.
                if (minOccurs != 1)
                    buf.append(composeAttribute("minOccurs",
                                                String.valueOf(minOccurs)));

                if (maxOccurs != 1)
                    buf.append(composeAttribute("maxOccurs", maxOccurStr));
            }

            buf.append("/>");
        }

        tags.add(buf.toString());
        // Flags the tag set as an empty element, matching the '/>' ending written above.
        tags.setEmptyTag(true);

        return tags;
    }
}
