package com.wm.app.b2b.client.ns;

import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.Namespace;
import com.wm.util.Values;

/**
 * Client-side schema node, built from the values the server sent; the context is not kept.
 */
class ClientSchema
{
    private ClientSchema()
    {
    }

    public static NSNode create
        (
            final Namespace ns,
            final Values    data,
            final ContextWrapper aContext
        )
    {
        return NSSchema.create(ns, data);
    }
}
