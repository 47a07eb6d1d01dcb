/*
 * Coder that adds no markup: both methods just return the tag set from getTags, so its component
 * contributes nothing to the output.
 */
package com.wm.xsd.encoding;

import com.wm.xsd.coder.BaseComponentCoder;
import com.wm.xsd.coder.IComponentCoder;
import com.wm.xsd.coder.IContext;
import com.wm.xsd.coder.ITags;

/**
 * A dummy coder.
 */
public class DummyCoder extends BaseComponentCoder implements IComponentCoder
{
    public ITags createEndTags(Object component, IContext context)
    {
        return getTags(context);
    }


    public ITags createStartTags(Object component, IContext context)
    {
        return getTags(context);
    }
}
