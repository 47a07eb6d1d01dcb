// Replacement for the outside crypto library's interface iaik.asn1.ASN1Type: a structure that
// converts to and from an ASN.1 object.
package iaik.asn1;

public interface ASN1Type {

  void decode(ASN1Object obj) throws CodingException;

  ASN1Object toASN1Object() throws CodingException;
}
