/*
 * Writes the XSD markup that wraps a legacy Datatype. createStartTags opens a simpleType element
 * and then a restriction element, and createEndTags closes them in reverse order. Both methods
 * read the context's previous component. When that component is exactly an XSSimpleType flagged as
 * coming from simple content, neither method emits anything, so start and end output stay paired.
 */
package com.wm.xsd.encoding;

import com.wm.lang.schema.datatype.Datatype;
import com.wm.util.QName;
import com.wm.util.Strings;
import com.wm.xsd.coder.BaseComponentCoder;
import com.wm.xsd.coder.IComponentCoder;
import com.wm.xsd.coder.IContext;
import com.wm.xsd.coder.ITags;
import com.wm.xsd.component.XSSimpleType;
import com.wm.xsd.util.BuiltInSimpleTypes;
import com.wm.xsd.util.SimpleTypeHelper;

/**
 * The <code>DatatypeCoder</code> codes a {@link com.wm.lang.schema.datatype.Datatype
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
public class DatatypeCoder extends BaseComponentCoder implements IComponentCoder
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

        // This is an exact class comparison, so a subclass of XSSimpleType does not count.
        // previousComponent must not be null here, because getClass is called on it.
        if (preComp.getClass() == XSSimpleType.class)
        {
        	XSSimpleType xss = (XSSimpleType) preComp;
            isFromSimpleContent = xss.isFromSimpleContent();
        }

        if (! isFromSimpleContent)
        {
	        // Restriction closes before simpleType, the reverse of the order in which
	        // createStartTags opens them.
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
        boolean isFromSimpleContent = false;

        // determine if parent is simpleContent
        Object preComp = context.previousComponent();
        // The datatype's own name is the default. An enclosing XSSimpleType replaces it below,
        // even when that name is null, which makes the simpleType anonymous.
        QName typeQName = dType.getQName();

        if (preComp.getClass() == XSSimpleType.class)
        {
        	XSSimpleType xss = (XSSimpleType) preComp;

			typeQName = xss.getQName();
            isFromSimpleContent = xss.isFromSimpleContent();
        }

        // Only a Datatype predecessor can serve as the parent for deriving an anonymous type's
        // base.
        Datatype parent =  (preComp instanceof Datatype) ?
							(Datatype) preComp : null;

        if (! isFromSimpleContent)
        {
	        //1. create start <simpleType name=>
	        StringBuffer buf = new StringBuffer();

	        synchronized (buf)
	        {
	            buf.append('<');
	            buf.append("xsd:simpleType");

             if (typeQName != null)
	            buf.append(composeAttribute("name", typeQName.getNCName()));

	            buf.append('>');
	        }

	        tags.add(buf.toString());


        	//2. create <restriction base="">
        	String baseName = null;
        	QName baseTypeQName = null;

            // A base is derived only for an unnamed type nested in another Datatype. A named type,
            // or one without a Datatype parent, gets a restriction with no base attribute.
            if (typeQName == null && parent != null)
            {
				baseTypeQName = SimpleTypeHelper.getBaseTypeQName(parent, dType);
            }

            // Built-in base names go through SimpleTypeHelper.map before being turned into a
            // prefixed name.
            if (baseTypeQName != null && BuiltInSimpleTypes.isBuiltIn(baseTypeQName))
            {
               baseTypeQName = SimpleTypeHelper.map(baseTypeQName);
            }

            baseName = baseTypeQName != null ?
		                           	composeQName(baseTypeQName, context)
                                 : null;

            //3. create <restriction> start tag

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
