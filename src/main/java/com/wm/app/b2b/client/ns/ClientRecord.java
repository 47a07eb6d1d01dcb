package com.wm.app.b2b.client.ns;

import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.Namespace;
import com.wm.util.Values;

/**
 * Client-side record (document type) node, built from the values the server sent. Records hold
 * data only, so the context is not kept.
 */
class ClientRecord
{
    private ClientRecord()
    {
    }

    public static NSNode create
        (
            final Namespace ns,
            final Values    data,
            final ContextWrapper aContext
        )
    {
        return NSRecord.createRecord(ns, data);
    }

    /**
     * True for a record, loaded or stubbed, that has an event description (a publishable
     * document); the server is not asked.
     */
    static boolean isPublishableRecord(NSNode node)
    {
        if (node instanceof NSRecord)
            return ((NSRecord) node).isPublishable();
        if (node instanceof NSRecordStub)
            return ((NSRecordStub) node).isPublishableRecord();
        return false;
    }
}
