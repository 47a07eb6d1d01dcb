/*
 * Turns one LegacyFacet into zero or more self-closing XSD facet elements. createEndTags adds
 * nothing, since each facet closes itself.
 */
package com.wm.xsd.encoding;

import com.wm.lang.schema.datatype.LegacyFacet;
import com.wm.util.Strings;
import com.wm.xsd.coder.BaseComponentCoder;
import com.wm.xsd.coder.IComponentCoder;
import com.wm.xsd.coder.IContext;
import com.wm.xsd.coder.ITags;
import com.wm.xsd.util.SimpleTypeHelper;

/**
 * The <code>LegacyFacetCoder</code> codes a {@link
 * com.wm.lang.schema.datatype.LegacyFacet LegacyFacet} component in the following
 * fashion:
 *          <br>
 * <pre>
 *			<facetname value="value">
 * </pre>
 *
 * or
 * <pre>
 *			<facetname value="value2">
 * </pre>
 */
public class LegacyFacetCoder extends BaseComponentCoder implements IComponentCoder
{
    /**
     * @see com.wm.xsd.coder.IComponentCoder#createEndTags(Object, IContext)
     */
    public ITags createEndTags(Object component, IContext context)
    {
        return getTags(context);
    }


    /**
     * @see com.wm.xsd.coder.IComponentCoder#createStartTags(Object, IContext)
     */
    public ITags createStartTags(Object component, IContext context)
    {
        ITags tags = getTags(context);
        LegacyFacet facet = (LegacyFacet) component;
        String facetName = facet.getName();
        Object value = facet.getValue();

        //map the facet
        facetName = SimpleTypeHelper.mapFacets(facetName);

        // The name has already been mapped by SimpleTypeHelper.mapFacets. A null mapped name or a
        // null value produces no tag, though the empty-tag flag below is still set.
        if (facetName != null && value != null)
        {
		    // These two facets hold a String array and repeat. For example, values {"a","b"} give
		    // two tags, one per entry, in array order.
		    if ((facetName.equals("enumeration") || facetName.equals("pattern")))
		    {
				String [] va = (String[]) value;

				for (int j = 0; j < va.length; j++)
				{
					String tempString = Strings.cat("<xsd:", facetName,
													composeAttribute("value",
													                va [j]),
							    						"/>");

					tags.add(tempString);
				}
			}
			else
			{
				// Any other facet writes a single tag from the value's toString.
				String tempString = Strings.cat("<xsd:", facetName,
												composeAttribute("value", value.toString()),
														"/>");

				tags.add(tempString);
			}
		}
        // This is set even when no facet tag was added.
        tags.setEmptyTag(true);
        return tags;
    }
}
