package com.wm.lang.xml;

import com.wm.util.Name;

/**
 * A proxy node that answers to a name of its own, such as the link entries HTMLTreeBuilder adds
 * for anchors and the synonyms of HTML elements.
 */
class NamedProxyNode extends ProxyNode
{
    Name localName;

    NamedProxyNode(Name localName, Node refNode)
    {
        super(refNode);
        this.localName = localName;
    }

    public Name getLocalName()
    {
        return localName;
    }

    public Node getClone()
    {
        return new NamedProxyNode(localName, referenceNode);
    }
}
