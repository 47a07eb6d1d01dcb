/*
 * Overrides the inherited default and fixed lookups so each reads the reference element's
 * attribute named by the matching Expression constant, with no namespace.
 */
package com.wm.lang.schema.xsd.rec;

import com.wm.lang.schema.xsd.Expression;
import com.wm.lang.xml.ElementNode;

public class AttributeRefExp extends com.wm.lang.schema.xsd.lc.AttributeRefExp
{
    protected String getDefault(ElementNode anode)
    {
        return anode.getAttributeValue(null, Expression.DEFAULT);
    }

    protected String getFixed(ElementNode anode)
    {
          return anode.getAttributeValue(null, Expression.FIXED);
    }
}
