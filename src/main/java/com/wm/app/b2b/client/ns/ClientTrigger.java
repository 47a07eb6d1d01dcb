/*
 * Client-side trigger node that is fully described by its IData; both factories just forward
 * namespace and data to NSTrigger, and the three-argument factory takes a Values as that IData and
 * does not use the context.
 */
package com.wm.app.b2b.client.ns;

import com.wm.data.IData;
import com.wm.lang.ns.NSTrigger;
import com.wm.lang.ns.Namespace;
import com.wm.util.Values;

class ClientTrigger
    extends NSTrigger
{
    private ClientTrigger
        (
            final Namespace ns,
            final IData  anIData
        )
    {
        super(ns, anIData);
    }

    public static NSTrigger create
        (
            final Namespace ns,
            final IData    data
        )
    {
        return new ClientTrigger(ns, data);
    }

    public static NSTrigger create
        (
        final Namespace ns,
        final Values    data,
        final ContextWrapper aContext
        )
    {
        return new ClientTrigger(ns, data);
    }
}
