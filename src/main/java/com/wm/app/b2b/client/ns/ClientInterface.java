package com.wm.app.b2b.client.ns;

import com.wm.data.IData;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSType;
import com.wm.lang.ns.Namespace;
import com.wm.util.Values;
import com.wm.util.sort.QuickSort;

import java.util.Vector;

/**
 * Client class implementing the "interface" NSNode.
 *
 */

class ClientInterface
    extends NSInterface
{


    /**
     * Local list of child nodes kept by insertNode and deleteNode; getNodesByType filters this
     * list.
     */
    Vector nodes = new Vector(1);

    /** Constructor */
    private ClientInterface
        (
            Namespace ns,
            NSPackage pkg,
            NSName name
         )
    {
        super(ns,pkg,name);
    }

    private ClientInterface(Namespace ns, Values vals)
    {
        super(ns,vals);
    }

    /** Factory */
    public static NSInterface create
        (
            Namespace aNamespace,
            NSPackage anNSPackage,
            NSName    anNSName
        )
    {
        return new ClientInterface(aNamespace, anNSPackage, anNSName);
    }

    public static NSInterface create
        (
            final Namespace    aNamespace,
            final Values       aValues
        )
    {
        return new ClientInterface(aNamespace, aValues);
    }

    /**
     * The context is not kept; this overload gives the same result as create(Namespace, Values)
     * and matches the other client factories' signature.
     */
    public static NSInterface create
        (
            Namespace aNamespace,
            Values aValues,
            final ContextWrapper aContext
        )
    {
        return new ClientInterface(aNamespace, aValues);
    }



    /** Deletes the specified node.
    *
    * @param node - Node to be deleted
    * <p>
    * Node is any NSNode defined under Interface
    * for details see NSNode.

    */
    public void deleteNode
        (
            NSNode node
        )
    {
        if (node == null || nodes.size() == 0)
            return;
        for (int i = 0; i < nodes.size(); i++)
        {
            NSNode n = (NSNode) nodes.elementAt(i);
            // Names are compared by reference, so a node matches only if it holds the same NSName
            // object as the argument.
            if (n.getNSName() == node.getNSName())
            {
                nodes.removeElementAt(i);
            
                return;
            }
        }

    }
        

    /** Not supported on the client.
    *
    * @param pkg  - ignored
    * @return always <code>null</code>
    */
    public IData[] getNodeList
        (
            NSPackage pkg
        )
    {
        // Not supported on the client; always null whatever the package.
        return null;
    }


    /** Returns all nodes implemented under this interface
    *
    *
    * @return array  of NSNode defined under an interface
    */
    public NSNode[] getNodes()
    {
        // Asks the server through the namespace on every call and returns the result sorted.
        NSNode[] node = serverGetNodes(getNSName(),null,null);

        return (NSNode[])QuickSort.sort(node);
    }



    /** Returns all nodes defined under this interface
    *
    * @param       pkg  - List of nodes from this package
    *                     are returned . If set to <code>null</code>
    *                     all node for an Interfce are returned.
    *
    *
    * @return array of NSNode defined under the interface.
    */
    public NSNode[] getNodes
        (
            NSPackage  pkg,
            NSType[]   filter
        )
    {
        NSNode[] node = serverGetNodes(getNSName(),pkg,filter);
        return (NSNode[])QuickSort.sort(node);

    }


    /** Returns an array of all NSNodes of a node type implemented by this interface.
    *
    * @param nodeTypeEnum - enumerator specifying the node type
    *
    * @return array of NSNode
    */
    public NSNode[] getNodesByType
        (
            int nodeTypeEnum
        )
    {
        NSType[] nodeType = new NSType[1];
        // Wraps the single type in a one-element filter for the array overload.
        nodeType[0] = NSNode.intToNSType(nodeTypeEnum);
        return getNodesByType(nodeType);
    }



     /** Returns an array of all NSNodes of the given a Node type  implemented by this interface
    *
    * @param nodeType - enumerator specifying the node type
    *
    * @return array of NSNode
    */
    public NSNode[] getNodesByType
        (
            NSType[] nodeType
        )
    {
        // A null or empty filter selects every cached node; otherwise a node is selected if its
        // type equals any filter entry.
        if (nodes.size() == 0)
            getNodes();
        Vector collect = new Vector(1);
        for (int i = 0; i < nodes.size(); i++)
        {
            boolean include = false;
            if (nodeType == null || nodeType.length == 0)
            {
                include = true;
            }
            for (int j = 0; nodeType != null && j < nodeType.length; j++)
            {
                if (((NSNode)(nodes.elementAt(i))).getNodeTypeObj().equals(nodeType[j]))
                {
                    include = true;
                    break;
                }
            }
            if (include)
                collect.addElement(nodes.elementAt(i));
        }
        // This local array shadows the nodes field; the field is not changed.
        NSNode[] nodes = new NSNode[collect.size()];
        collect.copyInto(nodes);
        return (NSNode[])QuickSort.sort(nodes);
    }
    

    /** Inserts new nodes to the interface node. */

    public void insertNode
        (
            NSNode node
        )
    {
        // A null node is ignored.
        if (node == null)
            return;
        if (nodes.size() == 0)
        {
            nodes.addElement(node);
            return;
        }
        for (int i = 0; i < nodes.size(); i++)
        {
            NSNode n = (NSNode) nodes.elementAt(i);
            // A node with the same NSName reference is replaced in place, so each name appears
            // once; otherwise the node is appended.
            if (n.getNSName() == node.getNSName())
            {
                nodes.setElementAt(node,i);
                return;
            }
        }
        nodes.addElement(node);
    }

    public NSNode[] serverGetNodes
        (
            NSName parent,
            NSPackage pkg,
            NSType[] filter
        )
    {
        // The namespace must be an NSQuery, or this cast throws ClassCastException.
        NSQuery nsQuery = (NSQuery)getNamespace();
        return nsQuery.serverGetNodes(parent,pkg,filter);
    }
}
