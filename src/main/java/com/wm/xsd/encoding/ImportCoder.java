/*
 * Writes one self-closing xsd:import element from an XSImport, with namespace and schemaLocation
 * as attributes. createEndTags still adds an xsd:import end tag to its own tag set.
 */
package com.wm.xsd.encoding;

import com.wm.xsd.coder.BaseComponentCoder;
import com.wm.xsd.coder.IComponentCoder;
import com.wm.xsd.coder.IContext;
import com.wm.xsd.coder.ITags;
import com.wm.xsd.component.XSImport;

/**
 * The <code>ImportCoder</code> codes Import directives in the
 * following fashion:
 *	            <br>
 * <pre>
 *			<import namespace="QName" schemaLocation="URI"/>
 * </pre>
 *
 */
public class ImportCoder extends BaseComponentCoder implements IComponentCoder
{
    /**
     * @see com.wm.xsd.coder.IComponentCoder#createEndTags(Object, IContext)
     */
    public ITags createEndTags(Object component, IContext context)
    {
        ITags tags = getTags(context);

        tags.add(composeEndTag("xsd:import"));

        return tags;
    }


    /**
     * @see com.wm.xsd.coder.IComponentCoder#createStartTags(Object, IContext)
     */
    public ITags createStartTags(Object component, IContext context)
    {
        ITags tags = getTags(context);
        XSImport importc = (XSImport) component;

        String namespace = null;

        // The namespace Name is turned into its string form, and a null namespace drops the
        // attribute.
        if (importc.getNamespace() != null)
			namespace = importc.getNamespace().toString();

        String schemaLocation = importc.getSchemaLocation();

        StringBuffer buf = new StringBuffer();

        synchronized (buf)
        {
            buf.append('<');
            buf.append("xsd:import");

            if (namespace != null)
            	buf.append(composeAttribute("namespace", namespace));

            // Each attribute is independent, so with neither set the output is just <xsd:import/>.
            if (schemaLocation != null)
            	buf.append(composeAttribute("schemaLocation", schemaLocation));

            buf.append("/>");
        }

        tags.add(buf.toString());
        // Marks the tags as an empty element, consistent with the '/>' just written.
        tags.setEmptyTag(true);

        return tags;
    }
}
