package com.wm.xsd.encoding;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.schema.datatypev2.Datatype;
import com.wm.lang.schema.datatypev2.WmUnion;
import com.wm.util.QName;
import com.wm.util.Strings;
import com.wm.xsd.coder.BaseComponentCoder;
import com.wm.xsd.coder.IComponentCoder;
import com.wm.xsd.coder.IContext;
import com.wm.xsd.coder.ITags;
import com.wm.xsd.component.XSSimpleType;

/**
 * The <code>WmUnionV2Coder</code> codes a {@link com.wm.lang.schema.datatypev2.WmUnion WmUnion}
 * component in the following fashion:
 *          <br>
 * <pre>
 *			<simpleType name="unionname">
 *				<union [memberTypes="named DTs"]>
 *					[anonymous or built-in member DTs]
 *				</union>
 *				  |
 *				<restriction base="">
 *					Some facets here
 *				</restriction>
 *			</simpleType>
 * </pre>
 * memberTypes names the members the union names (built-ins by their 2001 name); the anonymous
 * members, which the union gives as edges, are written by their own coders.
 */
public class WmUnionV2Coder extends BaseComponentCoder implements IComponentCoder
{
    public ITags createEndTags(Object component, IContext context)
    {
        ITags tags = getTags(context);
        WmUnion unionType = (WmUnion) component;
        if (unionType.getBase() == null)
            tags.add(composeEndTag("xsd:union"));
        else
            tags.add(composeEndTag("xsd:restriction"));
        tags.add(composeEndTag("xsd:simpleType"));
        return tags;
    }

    public ITags createStartTags(Object component, IContext context)
    {
        ITags tags = getTags(context);
        WmUnion unionType = (WmUnion) component;
        Datatype basetype = unionType.getBase();
        Object preComp = context.previousComponent();
        QName typeQName = null;
        if (preComp instanceof XSSimpleType)
            typeQName = ((XSSimpleType) preComp).getQName();

        StringBuffer buf = new StringBuffer("<xsd:simpleType");
        if (typeQName != null)
            buf.append(composeAttribute("name", typeQName.getNCName()));
        buf.append('>');
        tags.add(buf.toString());

        if (basetype == null)
        {
            String members = composeMemberTypes(unionType.getAsData(), context);
            tags.add(members != null
                     ? Strings.cat("<xsd:union", composeAttribute("memberTypes", members), ">")
                     : "<xsd:union>");
        }
        else
        {
            QName baseTypeQName = basetype.getQName();
            tags.add(baseTypeQName != null
                     ? Strings.cat("<xsd:restriction",
                                   composeAttribute("base", composeQName(baseTypeQName, context)), ">")
                     : "<xsd:restriction>");
        }
        return tags;
    }

    /**
     * The qualified names of the members named by the union, separated by spaces; null when
     * there are none.
     */
    private String composeMemberTypes(IData data, IContext context)
    {
        QName[] names = WmUnionV1Coder.memberTypeNames(data);
        if (names.length == 0)
            return null;
        StringBuffer members = new StringBuffer();
        for (int i = 0; i < names.length; i++)
        {
            if (i > 0)
                members.append(' ');
            members.append(composeQName(names[i], context));
        }
        return members.toString();
    }

}
