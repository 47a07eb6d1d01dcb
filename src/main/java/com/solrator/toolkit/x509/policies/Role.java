package com.solrator.toolkit.x509.policies;

import iaik.asn1.ConstructedType;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Name;

/**
 * A role of the policy: its id, the map from policy OIDs to the names of their client settings
 * (a SEQUENCE of SEQUENCE { OBJECT IDENTIFIER, Name }), and the name of the default client
 * settings.
 */
public class Role {

    private int roleId;

    private SEQUENCE policyMap;

    private Name defaultPolicyDN;

    public Role(int roleId, SEQUENCE policyMap, Name defaultPolicyDN) {
        this.roleId = roleId;
        this.policyMap = policyMap;
        this.defaultPolicyDN = defaultPolicyDN;
    }

    public int getRoleId() {
        return roleId;
    }

    public ConstructedType getPolicyMap() {
        return policyMap;
    }

    public Name getDefaultPolicyDN() {
        return defaultPolicyDN;
    }
}
