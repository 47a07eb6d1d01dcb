package com.solrator.toolkit.x509;

import com.solrator.toolkit.util.PEMString;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.structures.Name;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.UnsupportedEncodingException;

public class X509CertificateWrapper {
  private X509Certificate certificate = null;

  /**
   * FUNCTION: getASN1Subject
   * 
   * DESCRIPTION: Extract the subject from the certificate by parsing the raw
   * TBS certificate data.
   * 
   * @return the certificate's subject as an ASN1Object, null if error
   */
  public ASN1Object getASN1Subject() {
    try {
      ASN1 asn1 = new ASN1(certificate.getTBSCertificate());

      if (asn1.getComponentAt(0).isA(ASN.CON_SPEC)) {
        return asn1.getComponentAt(5);
      } else {
        return asn1.getComponentAt(4);
      }
    } catch (Exception ignoredEx) {
      return null;
    }
  }// end getASN1Subject

  /**
   * FUNCTION: getIssuer
   * 
   * DESCRIPTION: Extract the issuer from a certificate by looking at the raw
   * TBS certificate data which the certificate wraps.
   * 
   * @return issuer of certificate as iaik.asn1.structures.Name, null if error
   */
  public Name getIssuer() {
    try {
      ASN1 asn1 = new ASN1(certificate.getTBSCertificate());

      if (asn1.getComponentAt(0).isA(ASN.CON_SPEC)) {
        return new Name(asn1.getComponentAt(3));
      } else {
        return new Name(asn1.getComponentAt(2));
      }
    } catch (Exception ignoredEx) {
      return null;
    }
  }// end getIssuer

  public String getHistoryName() {
    try {
      Name issuer = getIssuer();

      ASN1 asn1 = new ASN1(issuer.toASN1Object());
      // need to derive Base64
      byte data[] = asn1.toByteArray();
      String dn = null;
      try {
        dn = (new String(Util.Base64Encode(data), "iso_8859-1"));
      } catch (UnsupportedEncodingException e) {
        try {
          dn = (new String(Util.Base64Encode(data), "iso8859-1"));
        } catch (UnsupportedEncodingException e1) {
          dn = (new String(Util.Base64Encode(data)));
        }
      }
      PEMString pemDn = new PEMString(dn);
      dn = pemDn.getPemString();

      StringBuffer stb = new StringBuffer(String.valueOf(dn));
      stb.append(",");
      stb.append(certificate.getSerialNumber().toString());

      return stb.toString();
    } catch (Exception ignoredEx) {
      return null;
    }

  }// end getHistoryName

  public X509CertificateWrapper(X509Certificate certificate) {
    this.certificate = certificate;
  }// end X509CertificateWrapper

}// end class

// toolkit x509
