package com.wm.app.b2b.client.ns;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSType;
import com.wm.util.Values;

/**
 * Place holder for a trigger listed by the server. It keeps the node values the listing gave, so
 * the full trigger can be built from them later.
 */
public class NSTriggerStub extends NSNodeStub {
    Values nodeValues;

    public NSTriggerStub(NSPackage nsPackage, NSName name, NSType type, Values nodeValues) {
	super(nsPackage, name, type, null);
	this.nodeValues = nodeValues;
    }

    /**
     * The values the server listed for this trigger.
     */
    public Values getValues() {
	return nodeValues;
    }
}
