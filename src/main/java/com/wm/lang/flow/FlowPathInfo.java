/*
 * Builds and resolves string paths that address elements inside a flow tree. A path is a version
 * prefix followed by ServicePathItem entries. An index of zero or more picks a child, -1 picks
 * nothing, and -2 marks a named attribute. The attributes are input_map or output_map on an
 * invoke, and to_field, from_field or field on a step whose parent is a FlowMap. createPath climbs
 * from a node to the root; get, getPathNodes and set parse a path and walk down from the root. One
 * shared instance is handed out by current.
 */
package com.wm.lang.flow;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordWmPathProcessor;
import com.wm.lang.ns.ServicePathInfo;
import com.wm.lang.ns.WmPathItem;

public class FlowPathInfo extends ServicePathInfo
{
    private static final String VERSION_TAG = "Flow Path";
    private static final String VERSION_NUMBER = "1.0";

    // singleton
    private static FlowPathInfo _instance;

    /**
     * Protected constructor; callers get the shared instance through current.
     */
    protected FlowPathInfo()
    {
        super();
    }

    /**
     * Create a path for the given node in this flow
     */
    public String createPath(FlowElement node)
    {
        return createPath(node, null, null);
    }

    /**
     * Create a path for the given node in this flow, with an additional component,
     *	logically below the node.
     */
    public String createPath(FlowElement node, String attr, String attrPath)
    {
        if (node == null)
            return null;

        StringBuffer p = new StringBuffer(createVersion());

        createPath(p, node, attr, attrPath);

        return p.toString();
    }

    /**
     * Recursion stops at FlowRoot, which adds no item, and ancestors are appended before the node,
     * so items run from root to node. Example: the input map of an invoke at index 2 under the
     * root gives the invoke's item with index 2, then "input_map" with -2.
     */
    private void createPath(StringBuffer path, FlowElement node, String attr, String attrPath)
    {
        if (node instanceof FlowRoot)
            return;

        FlowElement parent = node.getParent();

        // recurse to parent
        createPath(path, parent, null, null);

        // A map owned by an invoke is named by its role instead of its position among the
        // children.
        if (parent instanceof FlowInvoke
                && node instanceof FlowMap)
        {
            if (parent.getInputMap() == node)
                attr = "input_map";
            else
                attr = "output_map";

            ServicePathItem item = new ServicePathItem(attr, -2, null);
            path.append(item.toString());
        }
        else
        {
            // get our index
            ServicePathItem item = new ServicePathItem(node.getFlowType(), indexOf(parent, node), null);
            path.append(item.toString());

            if (attr != null)
            {
                item = new ServicePathItem(attr, -2, attrPath);
                path.append(item.toString());
            }
        }
    }

    /**
     * Get the shared instance
     */
    public static ServicePathInfo current()
    {
        // Created lazily on the first call and then reused.
        if (_instance == null)
            _instance = new FlowPathInfo();
        return _instance;
    }

    /**
     * Do an individual item get on an entity
     */
    public Object get(FlowElement parent, ServicePathItem item)
    {
        // Non-negative indexes select a child through getNodeAt. For attribute items, an invoke
        // returns its input or output map. A map step under a FlowMap returns its field string.
        // Any other parent or attribute name gives null.
        if (item.getIndex() >= 0)
        {
            return parent.getNodeAt(item.getIndex());
        }
        else if (item.getIndex() == -1)
        {
            return null;
        }
        else // attribute item
        {
            String attr = item.getType();
            if (parent instanceof FlowInvoke)
            {
                if ("input_map".equals(attr))
                    return parent.getInputMap();
                else if ("output_map".equals(attr))
                    return parent.getOutputMap();
                return null;
            }
            else if (parent.getParent() instanceof FlowMap)
            {
                String field = null;
                if (parent instanceof FlowMapCopy
                        && "to_field".equals(attr))
                {
                    field = ((FlowMapCopy)parent).getMapTo();
                }
                else if (parent instanceof FlowMapCopy
                        && "from_field".equals(attr))
                {
                    field = ((FlowMapCopy)parent).getMapFrom();
                }
                else if (parent instanceof FlowMapSet
                        && "field".equals(attr))
                {
                    field = ((FlowMapSet)parent).getField();
                }
                else if (parent instanceof FlowMapDelete
                        && "field".equals(attr))
                {
                    field = ((FlowMapDelete)parent).getField();
                }
                return field;
            }
            return null;
        }
    }

    /**
     * Get the object at the end of the given path.
     *
     * @return the object at the terminal end of the path
     * @see get
     */
    public Object get(FlowRoot root, String path)
    {
        if (root == null || path == null)
            return null;

        ServicePathItem[] items = null;
        try
        {
            items = parsePath(path);
        }
        catch (Exception e)
        {
            // an unparsable path yields null
        }
        if (items == null)
            return null;

        FlowElement curr = root;

        for (int i=0; i<items.length; i++)
        {
            Object next = get(curr, items[i]);
            // could be null if there was an error
            if (next instanceof FlowElement)
                curr = (FlowElement)next;
            else
                return next;
        }

        return curr;
    }

    /**
     * Get the objects that are identified by all elements of the path.
     * Objects are not returned for parts of the path that do not
     * correspond to an object, such as field names.
     *
     * @return the objects that are identified by the path
     * @see get
     */
    public Object[] getPathNodes(FlowRoot root, String path)
    {
        if (root == null || path == null)
            return null;

        ServicePathItem[] items = null;
        try
        {
            items = parsePath(path);
        }
        catch (Exception e)
        {
            // an unparsable path yields null
        }
        if (items == null)
            return null;

        Object[] nodes = new Object[items.length];

        FlowElement curr = root;
        for (int i=0; i<items.length; i++)
        {
            Object next = get(curr, items[i]);
            nodes[i] = next;
            if (!(next instanceof FlowElement))
                return nodes;
            curr = (FlowElement)next;
        }

        return nodes;
    }

    protected String getVersionNumber()
    {
        return VERSION_NUMBER;
    }

    protected String getVersionTag()
    {
        return VERSION_TAG;
    }

    /**
     * Compares by identity, so an equal but distinct element is not found and -1 is returned.
     */
    private int indexOf(FlowElement parent, FlowElement node)
    {
        int size = parent.nodes.size();
        for (int i=0; i<size; i++)
            if (node == parent.nodes.elementAt(i))
                return i;
        return -1;
    }

    public static void main(String[] args)
    {
    }

    /**
     * Set the object at the end of the given path.
     *
     * @return the old object at the terminal end of the path
     * @see get
     */
    public Object set(FlowRoot root, Object node, String path)
    {
        if (root == null || path == null)
            return null;

        ServicePathItem[] items = null;
        try
        {
            items = parsePath(path);
        }
        catch (Exception e)
        {
            // an unparsable path yields null
        }
        if (items == null)
            return null;

        FlowElement curr = root;

        // don't set the last element, depend on get to resolve it
        for (int i=0; i<items.length-1; i++)
        {
            Object next = get(curr, items[i]);
            // could be null if there was an error
            if (next instanceof FlowElement)
                curr = (FlowElement)next;
            else
                return null;
        }

        int index = items[items.length-1].getIndex();

        if (index >= 0 && node instanceof FlowElement)
        {
            FlowElement ret = curr.getNodeAt(index);
            curr.setNodeAt((FlowElement)node, index);
            return ret;
        }
        else if (index == -1)
        {
            return null;
        }
        else // attribute item
        {
            String attr = items[items.length-1].getType();
            if (curr.getParent() instanceof FlowMap
                    && node instanceof String)
            {
                String field = (String) node;
                String ret = null;
                if (curr instanceof FlowMapCopy)
                {
                    if ("to_field".equals(attr))
                    {
                        ret = ((FlowMapCopy)curr).getMapTo();
                        ((FlowMapCopy)curr).setMapTo(field);
                    }
                    else if ("from_field".equals(attr))
                    {
                        ret = ((FlowMapCopy)curr).getMapFrom();
                        ((FlowMapCopy)curr).setMapFrom(field);
                    }
                }
                else if (curr instanceof FlowMapSet
                        && "field".equals(attr))
                {
                    ret = ((FlowMapSet)curr).getField();
                    ((FlowMapSet)curr).setField(field);
                }
                else if (curr instanceof FlowMapDelete
                        && "field".equals(attr))
                {
                    ret = ((FlowMapDelete)curr).getField();
                    ((FlowMapDelete)curr).setField(field);
                }
                return ret;
            }
            else if (curr instanceof FlowInvoke
                    && node instanceof FlowMap)
            {
                FlowMap ret = null;
                if ("input_map".equals(attr))
                {
                    ret = curr.getInputMap();
                    curr.setInputMap((FlowMap)node);
                }
                else if ("output_map".equals(attr))
                {
                    ret = curr.getOutputMap();
                    curr.setOutputMap((FlowMap)node);
                }
                return ret;
            }
        }
        return null;
    }

    /**
     * Resolves the path to a field string and looks for the first path item, other than the last,
     * whose namespace name equals the record's name. From there it walks the following items
     * through nested records. Example: with items [A, B, C] and a record named A, B must be a
     * record inside A and C is then looked up in B.
     */
    public String validateMapPath(FlowRoot root, String path, NSRecord record)
    {
        if (root == null || path == null || record == null)
            return null;

        Object o = get(root, path);

        if (!(o instanceof String))
            return null;

        MapWmPathInfo pathInfo = MapWmPathInfo.create((String)o);

        if (pathInfo == null)
            return null;

        WmPathItem[] items = pathInfo.getPathItems();
        String targetName = record.getNSName().toString();

        // don't check the last element!
        for (int i=0; i<items.length-1; i++)
        {
            if (targetName.equals(items[i].getNSName()))
            {
                NSRecord parent = record;

                int j;
                // Every item between the match and the last must resolve to a nested record for
                // the walk to continue.
                for (j=i+1; j<items.length-1; j++)
                {
                    NSField field = NSRecordWmPathProcessor.get(parent, items[j]);
                    if (field instanceof NSRecord)
                        parent = (NSRecord) field;
                    else
                    {
                        // build path to parent
                        StringBuffer sb = new StringBuffer();
                        // The returned prefix runs up to and includes the item that is not a
                        // record.
                        for (int k=0; k<=j; k++)
                            sb.append(items[k].toString());
                        return sb.toString();
                    }
                }

                NSField field = NSRecordWmPathProcessor.get(parent, items[items.length-1]);
                // A missing final field returns the whole field string; a present one, or no
                // matching item at all, returns null.
                if (field == null)
                    return (String) o;
                else
                    return null;
            }
        }
        return null;
    }
}
