package com.wm.app.b2b.client.ns;

import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.Namespace;
import com.wm.util.Values;

/**
 * Client-side node of a type the client has no class for (plug-in node types): it holds the
 * values the server sent, with their node type, name and package.
 */
class ClientPlugInNode
    extends NSNode
{
    private ClientPlugInNode
        (
            final Namespace ns,
            final Values    data
        )
    {
        super(ns, data);
    }

    public static NSNode create
        (
            final Namespace ns,
            final Values    data,
            final ContextWrapper aContext
        )
    {
        return new ClientPlugInNode(ns, data);
    }
}
