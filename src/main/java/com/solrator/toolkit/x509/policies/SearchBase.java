package com.solrator.toolkit.x509.policies;

import iaik.asn1.structures.Name;

/**
 * A directory search base of the policy: a name and the friendly name shown for it.
 */
public class SearchBase {

    private Name name;

    private String friendlyName;

    public SearchBase(Name name, String friendlyName) {
        this.name = name;
        this.friendlyName = friendlyName;
    }

    public Name getName() {
        return name;
    }

    public String getFriendlyName() {
        return friendlyName;
    }
}
