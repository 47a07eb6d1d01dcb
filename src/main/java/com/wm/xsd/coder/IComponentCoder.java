package com.wm.xsd.coder;

/**
 * This interface defines the basic XML encoding behavior for XML Schema components.
 * <p>
 * Each implementation of this interface should use the Tags object to coordinate the addition of
 * start tags (before the inner content of a component) and end tags (after the inner content of a component) and the
 * type of tag (empty vs non-empty).
 * <p>
 * Any namespace declarations or prefixes must be added to the context object by the implementor.
 */

public interface IComponentCoder {


    /**
     * Returns the end tags for the component.
     * 
     * @param  component java.lang.Object
     * @param  context The current context.
     * @return The end tags.
     */
    ITags createEndTags(Object component, IContext context);
    /**
     * Returns the start tags for the component.
     * 
     * @param component java.lang.Object
     * @param context The current context.
     * @return The start tags.
     */
    ITags createStartTags(Object component, IContext context);

}
