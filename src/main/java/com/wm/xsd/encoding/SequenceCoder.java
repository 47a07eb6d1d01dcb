package com.wm.xsd.encoding;

import com.wm.xsd.coder.BaseComponentCoder;
import com.wm.xsd.coder.IComponentCoder;
import com.wm.xsd.coder.IContext;
import com.wm.xsd.coder.ITags;
import com.wm.xsd.component.XSComplexContent;
import com.wm.xsd.component.XSParticle;
import com.wm.xsd.component.XSSequence;

/**
 * The <code>SequenceCoder</code> codes a {@link com.wm.xsd.component.XSSequence
 * Sequence} component in the following fashion:
 *          <br>
 * <pre>
 *			<sequence>
 *				<element .../>
 *				...
 *			</sequence>
 * </pre>
 */
public class SequenceCoder extends BaseComponentCoder implements IComponentCoder
{
    /**
     * @see com.wm.xsd.coder.IComponentCoder#createEndTags(Object, IContext)
     */
    public ITags createEndTags(Object component, IContext context)
    {
        ITags tags = getTags(context);
        // The previous component must be an XSComplexContent, or the cast throws
        // ClassCastException. The same holds in createStartTags.
        XSComplexContent preComp = (XSComplexContent) context.previousComponent();
        XSSequence xs = (XSSequence) component;
        XSParticle [] par = xs.getParticles();
        //check both for null and zero length particles in the xs.
        //check if the preComp has attributes
        //no end tag in that case
        if (((par == null) || (par.length == 0)) &&
                            preComp.getAttributeDeclarations().length > 0)
            return tags;
        // The skip test above must stay identical to the one in createStartTags so that start and
        // end tags balance.
        tags.add(composeEndTag("xsd:sequence"));
        return tags;
    }


    /**
     * @see com.wm.xsd.coder.IComponentCoder#createStartTags(Object, IContext)
     */
    public ITags createStartTags(Object component, IContext context)
    {
        ITags tags = getTags(context);
		XSSequence xs = (XSSequence) component;
        XSComplexContent preComp = (XSComplexContent) context.previousComponent();
        XSParticle [] par = xs.getParticles();

        //check both for null and zero length particles in the xs.
        //check if the preComp has attributes
        //no start tag in that case
        if (((par == null) || (par.length == 0)) &&
                            preComp.getAttributeDeclarations().length > 0)
             return tags;

        // A sequence with no particles and no attributes still gets an empty start and end pair.
        // With no particles and two attributes, nothing is written.
        StringBuffer buf = new StringBuffer();

        synchronized (buf)
        {
            buf.append('<');
            buf.append("xsd:sequence");
            buf.append('>');
        }

        tags.add(buf.toString());

        return tags;
    }
}
