/*
 * Keeps a qualifier, a set of namespace names and a processContents code for a wildcard.
 */
package com.wm.xsd.component;

import java.util.HashSet;

/**
 * <code>XSWildcard</code> is not currently implemented.
 */
public class XSWildcard extends XSComponent
    implements XSConstants {

    private int     _qualifier;
    private HashSet _namespaceNames;
    /**
     * This starts at 2, and since no setter exists here, getProcessContents() always returns 2.
     */
    private int     _processContents = 2;

    XSWildcard() {
        _namespaceNames = new HashSet();
    }

    public String[] getNamespaceNames() {
        return new String[0];
    }

    /**
     * Returns one of
     * <code>PROCESS_LAX</code>,
     * <code>PROCESS_SKIP</code> or
     * <code>PROCESS_STRICT</code>.
     */
    public int getProcessContents() {
        return _processContents;
    }

    public int getQualifier() {
        return _qualifier;
    }

    void setNamespaceNames(String[] namespaces) {
    }

}
