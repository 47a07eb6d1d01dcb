package com.solrator.toolkit.security.provider;

/**
 * Supplies the licence string that Entrust.enforceLicense checks. The implementation is loaded by
 * name and is not part of this tree.
 */
public interface license {

    public String getLicenseString();
}
