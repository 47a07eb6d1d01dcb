/*
 * Defines a namespace node that has no namespace of its own and identifies a node by package, name
 * and node type. For service nodes it also carries a service type, which is part of its equality
 * check.
 */
package com.wm.app.b2b.client.ns;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSType;

/**
 * Lightweight NSNode without a namespace that stands in for a
 * client-side namespace node, optionally carrying a service type.
 */

public class NSNodeStub extends NSNode {

    private int gServiceType;
    private int gServiceSubtype;
    NSServiceType gSvcType;

    public NSNodeStub(NSPackage nsPackage, NSName name, NSType type) {
        this(nsPackage, name, type, (NSServiceType)null);
    }

    public NSNodeStub(NSPackage nsPackage, NSName name, NSType type, NSServiceType svcType) {
        // The namespace argument of the superclass is always null for a stub.
        super(null, nsPackage, name, type);
        gSvcType = svcType;
    }


    /**
     * Compares package, name and node type, and compares service types only when the other object
     * is an NSService. A stub built without a service type therefore does not equal a service,
     * because that service's type is compared against null.
     */
    public boolean equals(Object object) {
        if (!(object instanceof NSNode))
            return false;
        NSNode n = (NSNode)object;
        if (!n.getPackage().equals(getPackage()))
            return false;
        if (!n.getNSName().equals(getNSName()))
            return false;
        if (!n.getNodeTypeObj().equals(getNodeTypeObj()))
            return false;
        if ((n instanceof NSService)) {
            NSService ns = (NSService)n;
            if (!ns.getServiceType().equals(getServiceType()))
                return false;
        }
        return true;
    }

    /**
     * Final, so subclasses cannot change the service type that equals relies on.
     */
    public final NSServiceType getServiceType() {
        return gSvcType;
    }
}
