package com.solrator.toolkit;

import iaik.x509.X509Certificate;

/**
 * A Set whose elements are iaik.x509.X509Certificate objects.
 */
public class CertificateSet extends Set {

    /**
     * An empty set. The content class is looked up by name, so a missing certificate class shows
     * as ClassNotFoundException.
     */
    public CertificateSet() throws ClassNotFoundException {
        super(Class.forName("iaik.x509.X509Certificate"));
    }

    /**
     * A set of the given certificates; an equal certificate given twice is kept once.
     */
    public CertificateSet(X509Certificate[] certificates) {
        super(X509Certificate.class);
        for (int i = 0; i < certificates.length; i++)
            addElement(certificates[i]);
    }

    /**
     * A copy of the given set.
     */
    public CertificateSet(CertificateSet set) {
        super(X509Certificate.class);
        Object[] elements = set.getElements();
        for (int i = 0; i < elements.length; i++)
            addElement(elements[i]);
    }

    /**
     * Returns the certificates in insertion order.
     */
    public X509Certificate[] getCertificates() {
        Object[] elements = getElements();
        X509Certificate[] certificates = new X509Certificate[elements.length];
        System.arraycopy(elements, 0, certificates, 0, elements.length);
        return certificates;
    }
}
