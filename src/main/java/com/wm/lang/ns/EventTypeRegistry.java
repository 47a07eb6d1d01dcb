/*
 * Keeps one process-wide table that maps each publishable record's broker event type name to the
 * record's namespace name. Records are added and removed by that type name, resolve looks a name
 * up, and toString lists every entry. A type name registered twice keeps only the later record's
 * name.
 */
package com.wm.lang.ns;

import com.wm.util.Name;

import java.util.Enumeration;
import java.util.Hashtable;

public final class EventTypeRegistry {
    /**
     * Created eagerly at class load; current always returns this same instance.
     */
    private final static EventTypeRegistry _etr = new EventTypeRegistry();
    private Hashtable _registry;

    private EventTypeRegistry() {
        _registry = new Hashtable();
    }

    /** Get the current mapping table
     */
    public final static EventTypeRegistry current() {
        return _etr;
    }

    public final Enumeration getEventTypeNames() {
        return _registry.keys();
    }

    /** Register a Shared Record in the mapping table
     */
    public final void register(NSRecord sharedRecord) {
        // Locks the record while reading its event description, and the Hashtable synchronizes
        // each put itself; a null description, type name or NSName makes this throw
        // NullPointerException.
        synchronized (sharedRecord) {
            _registry.put(
                sharedRecord.getEventDescription().getBrokerEventTypeName(),
                sharedRecord.getNSName());
        }
    }

    /** Locate the record name for a given eventType
     */
    public final NSName resolve(Name brokerEventTypeName) {
        return (NSName) _registry.get(brokerEventTypeName);
    }

    public final String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append("List of registered Publishable Records\n\n");
        Enumeration keys = EventTypeRegistry.current().getEventTypeNames();
        Name key;
        NSName nsName;
        // Entries are numbered from 1 in the Hashtable's enumeration order, which is not
        // registration order.
        for (int i=1; keys.hasMoreElements(); ++i) {
            key = (Name)keys.nextElement();
            sb.append("(");
            sb.append(i);
            sb.append(") brokerEventTypeName=");
            sb.append(key);
            sb.append(" resolves to {");
            nsName  =EventTypeRegistry.current().resolve(key);
            sb.append(nsName);
            sb.append('}');
            sb.append('\n');
        }
        return sb.toString();
    }

    /** Unregister a Shared Record in the mapping table
     */
    public final void unregister(NSRecord sharedRecord) {
        synchronized (sharedRecord) {
            _registry.remove(sharedRecord.getEventDescription().getBrokerEventTypeName());
        }
    }
}
