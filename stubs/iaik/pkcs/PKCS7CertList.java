// Replacement for the outside crypto library's class iaik.pkcs.PKCS7CertList: a certificate list in
// a PKCS#7 SignedData without signers (the ".p7b"/".p7c" form); reads and writes it.
package iaik.pkcs;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateException;

public class PKCS7CertList {

  private X509Certificate[] certificates = new X509Certificate[0];

  public PKCS7CertList() {
  }

  public PKCS7CertList(InputStream is) throws IOException, PKCSParsingException {
    try {
      ASN1Object ci = DerCoder.decode(is);
      if (!ObjectID.pkcs7_signedData.equals(ci.getComponentAt(0)))
        throw new PKCSParsingException("Not a PKCS#7 SignedData");
      ASN1Object sd = (ASN1Object)((CON_SPEC)ci.getComponentAt(1)).getValue();
      for (int i = 0; i < sd.countComponents(); i++) {
        ASN1Object c = sd.getComponentAt(i);
        if (c instanceof CON_SPEC && c.getAsnType().getTag() == 0) {
          certificates = new X509Certificate[c.countComponents()];
          for (int j = 0; j < certificates.length; j++)
            certificates[j] = new X509Certificate(DerCoder.encode(c.getComponentAt(j)));
        }
      }
    } catch (CodingException e) {
      throw new PKCSParsingException("Bad certificate list: " + e.getMessage());
    } catch (CertificateException e) {
      throw new PKCSParsingException("Bad certificate in list: " + e.getMessage());
    } catch (ClassCastException e) {
      throw new PKCSParsingException("Bad certificate list: " + e);
    }
  }

  public X509Certificate[] getCertificateList() {
    return certificates;
  }

  public void setCertificateList(X509Certificate[] certificates) {
    this.certificates = certificates;
  }

  public ASN1Object toASN1Object() throws CodingException {
    SEQUENCE sd = new SEQUENCE();
    sd.addComponent(new INTEGER(1));
    sd.addComponent(new SET());
    SEQUENCE data = new SEQUENCE();
    data.addComponent(ObjectID.pkcs7_data);
    sd.addComponent(data);
    SET certs = new SET();
    for (int i = 0; i < certificates.length; i++)
      certs.addComponent(DerCoder.decode(certificates[i].getEncoded()));
    sd.addComponent(new CON_SPEC(0, certs, true));
    sd.addComponent(new SET());
    SEQUENCE ci = new SEQUENCE();
    ci.addComponent(ObjectID.pkcs7_signedData);
    ci.addComponent(new CON_SPEC(0, sd));
    return ci;
  }

  public void writeTo(OutputStream os) throws IOException {
    try {
      DerCoder.encodeTo(toASN1Object(), os);
    } catch (CodingException e) {
      throw new IOException(e.getMessage());
    }
  }
}
