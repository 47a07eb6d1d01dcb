package com.wm.lang.xql;

/**
 *   ReferenceNode points at one value of a result set.  Instances may be pooled
 *   and reused by a query context.
 */
public final class ReferenceNode
{
    ResultSet set;
    int index;
    Object node;
    boolean pooled;

    public ReferenceNode()
    {
    }

    public ReferenceNode(ResultSet set, int index)
    {
        assign(set, index);
    }

    /**
     * The value is read from the set at assignment time and cached in node.
     */
    public void assign(ResultSet set, int index)
    {
        this.set = set;
        this.index = index;
        this.node = set.getValue(index);
    }

    public int getIndex()
    {
        return(index);
    }

    // Copies this node's members into refNode.
    public void getMembers(ReferenceNode refNode)
    {
        refNode.set = this.set;
        refNode.index = this.index;
        refNode.node = this.node;
        // The pooled flag is copied too, so the copy inherits whether the context will keep it.
        refNode.pooled = this.pooled;
    }

    // Returns this node.
    public Object getNode()
    {
        return(node);
    }

    // Returns the position the result set records for this node's index.
    public int getPosition()
    {
        return(set.getPosition(index));
    }

    public int getSetSize()
    {
        return(set.getSize());
    }

    public boolean isPooled()
    {
        return(pooled);
    }

    public void setMembers(ReferenceNode refNode)
    {
        // The pooled flag is taken from the source as well, so this node's pool membership follows
        // refNode.
        this.set = refNode.set;
        this.index = refNode.index;
        this.node = refNode.node;
        this.pooled = refNode.pooled;
    }

    /**
     * Only the cached value changes. The set and index, and so getPosition and getIndex, keep
     * pointing at the old entry.
     */
    public void setNode(Object node)
    {
        this.node = node;
    }

    public void setPooled(boolean pooled)
    {
        this.pooled = pooled;
    }
}
