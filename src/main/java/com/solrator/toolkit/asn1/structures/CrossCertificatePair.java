/*
 * Decodes a DER cross-certificate pair into two X509Certificate fields: a SEQUENCE with an
 * optional [0] forward certificate followed by an optional [1] reverse certificate. When one is
 * absent, its getter returns null. Any structural mismatch is reported as a
 * CertificateEncodingException.
 */
package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.x509.X509Certificate;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;

public class CrossCertificatePair {

    X509Certificate reverseCertificate;
    X509Certificate forwardCertificate;

    public X509Certificate getReverseCertificate() {
        return reverseCertificate;
    }

    public X509Certificate getForwardCertificate() {
        return forwardCertificate;
    }

    public CrossCertificatePair(byte[] cookie)
        throws CertificateException
    {
        try
        {
            ASN1 asn1 = new ASN1(cookie);
            ASN1Object obj = asn1.toASN1Object();

            if (obj.getAsnType() != ASN.SEQUENCE)
            {
                throw new CodingException();
            }

            // An empty SEQUENCE is accepted and leaves both certificates null.
            if (obj.countComponents() == 0)
            {
                return;
            }

            ASN1Object component = obj.getComponentAt(0);
            if (!component.isA(ASN.CON_SPEC))
            {
                throw new CodingException();
            }

            if (component.getAsnType().getTag() == 0)
            {
                // The tag wrapper is removed by taking its inner component, which is re-encoded to
                // bytes and parsed as a certificate.
                asn1 = new ASN1(component.getComponentAt(0));
                forwardCertificate = new X509Certificate(asn1.toByteArray());

                if (obj.countComponents() <= 1)
                {
                    return;
                }

                component = obj.getComponentAt(1);
                if (!component.isA(ASN.CON_SPEC))
                {
                    throw new CodingException();
                }
            }

            // This point is reached either with the first component, when it was not [0], or with
            // the second component after a forward certificate; in both cases only [1] is
            // accepted. Components after the reverse certificate are not read.
            if (component.getAsnType().getTag() != 1)
            {
                throw new CodingException();
            }

            asn1 = new ASN1(component.getComponentAt(0));
            reverseCertificate = new X509Certificate(asn1.toByteArray());
        }
        catch (CodingException e)
        {
            throw new CertificateEncodingException(e.getMessage());
        }
    }
}
