// Replacement for the outside crypto library's class iaik.asn1.ASN1: an ASN.1 object together with
// its DER encoding.
package iaik.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds one ASN.1 object and caches its DER bytes; toByteArray encodes only when no input bytes
 * were kept.
 */
public class ASN1 {

  private ASN1Object asn1Object;
  private byte[] encoded;

  public ASN1() {
  }

  public ASN1(byte[] der) throws CodingException {
    asn1Object = DerCoder.decode(der);
    encoded = der;
  }

  public ASN1(InputStream is) throws IOException, CodingException {
    asn1Object = DerCoder.decode(is);
  }

  public ASN1(ASN1Object obj) throws CodingException {
    asn1Object = obj;
  }

  public ASN1Object toASN1Object() {
    return asn1Object;
  }

  public byte[] toByteArray() {
    if (encoded == null)
      encoded = DerCoder.encode(asn1Object);
    return encoded;
  }

  public void writeTo(OutputStream os) throws IOException {
    os.write(toByteArray());
  }

  public int countComponents() {
    return asn1Object.countComponents();
  }

  public ASN1Object getComponentAt(int index) throws CodingException {
    return asn1Object.getComponentAt(index);
  }

  public ASN1Object getFirstObject() {
    return asn1Object;
  }

  public String toString() {
    return String.valueOf(asn1Object);
  }
}
