/*
 * Writes a WmList as an xsd:simpleType wrapping either an xsd:list or an xsd:restriction. The
 * choice rests on getBase: a null base gives a list with an optional itemType, and any other base
 * gives a restriction of that base. The type's name comes from the component the context visited
 * just before this one. createStartTags and createEndTags each make the same base test, so the
 * inner element they open and close always matches.
 */
package com.wm.xsd.encoding;

import com.wm.lang.schema.datatypev2.Datatype;
import com.wm.lang.schema.datatypev2.WmList;
import com.wm.util.QName;
import com.wm.util.Strings;
import com.wm.xsd.coder.BaseComponentCoder;
import com.wm.xsd.coder.IComponentCoder;
import com.wm.xsd.coder.IContext;
import com.wm.xsd.coder.ITags;
import com.wm.xsd.component.XSSimpleType;
import com.wm.xsd.util.BuiltInSimpleTypes;

/**
 * The <code>WmListV2Coder</code> codes a {@link com.wm.lang.schema.datatypev2.WmList WmList}
 * component in the following fashion:
 *          <br>
 * <pre>
 *			<simpleType name="listname">
 *				[<list itemType="anonymous DT or named DT">]
 *				  |
 *		          <restriction base="">
 *							Some facets here
 *		          </restriction>
 *				    ] # support both anonymous and named DT
 *			</simpleType>
 * </pre>
 */
public class WmListV2Coder extends BaseComponentCoder implements IComponentCoder
{
    /**
     * @see com.wm.xsd.coder.IComponentCoder#createEndTags(Object, IContext)
     */
    public ITags createEndTags(Object component, IContext context)
    {
        ITags tags = getTags(context);
        WmList listType = (WmList) component;
        Datatype basetype = listType.getBase();
		// End tags go inner first, so the list or restriction closes before the simpleType, the
		// reverse of the start order.
		if(basetype == null)
			tags.add(composeEndTag("xsd:list"));
		else
			tags.add(composeEndTag("xsd:restriction"));
		tags.add(composeEndTag("xsd:simpleType"));

        return tags;
    }


    /**
     * @see com.wm.xsd.coder.IComponentCoder#createStartTags(Object, IContext)
     */
    public ITags createStartTags(Object component, IContext context)
    {
        ITags tags = getTags(context);

		WmList listType = (WmList) component;
		Datatype basetype = listType.getBase();
		
        Object preComp = context.previousComponent();
        QName typeQName = null;

        // The test is an exact class match, not instanceof, so only a plain XSSimpleType supplies
        // a name; any other previous component leaves the simpleType anonymous.
        if (preComp.getClass() == XSSimpleType.class)
        {
        	XSSimpleType xss = (XSSimpleType) preComp;

			typeQName = xss.getQName();
		}
		QName itemTypeQName = listType.getItemTypeName();
		
		// A built-in item type is replaced by BuiltInSimpleTypes.map before composeQName gives it
		// a prefix from the context.
		if( itemTypeQName != null &&
			BuiltInSimpleTypes.isBuiltIn(itemTypeQName))
			itemTypeQName = BuiltInSimpleTypes.map(itemTypeQName);
			
		String itemTypeName = (itemTypeQName != null)?
									composeQName(itemTypeQName, context):
									null;

        //create SimpleType tag - like DatatypeCoder
        StringBuffer buf = new StringBuffer();

        synchronized (buf)
        {
            buf.append('<');
            buf.append("xsd:simpleType");

            // Only the NCName goes into the name attribute; the namespace part of the QName is not
            // written here.
            if (typeQName != null)
            buf.append(composeAttribute("name", typeQName.getNCName()));

            buf.append('>');
        }

        tags.add(buf.toString());
       
		if(basetype == null)
		{
			//<list [itemType=""]>
			String rst;

			// Without an item type name the tag is a bare <xsd:list>.
			if (itemTypeName != null)
			{
				rst = Strings.cat("<xsd:list",
								  composeAttribute("itemType", itemTypeName),
														">");
			}
			else
				rst = Strings.cat("<xsd:list", ">");

			tags.add(rst);

		}
		else
        {
			QName baseTypeQName = basetype.getQName();
				
			String baseName = (baseTypeQName != null)?
									composeQName(baseTypeQName, context):
									null;
			String restrictionTag;


			// A base type with no QName gives <xsd:restriction> with no base attribute.
			if (baseName != null)
			{
				restrictionTag = Strings.cat("<xsd:restriction",
								  composeAttribute("base", baseName),
														">");
			}
			else
				restrictionTag = Strings.cat("<xsd:restriction", ">");


			tags.add(restrictionTag);
		}

        return tags;
    }
}
