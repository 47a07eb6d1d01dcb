// Replacement for the outside crypto library's interface iaik.pkcs.pkcs7.ContentStream: a PKCS#7
// content type (signed, enveloped, ...) that converts to and from ASN.1.
package iaik.pkcs.pkcs7;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;

import java.io.IOException;
import java.io.InputStream;

public interface ContentStream {

  ObjectID getContentType();

  void decode(InputStream is) throws PKCSParsingException, IOException;

  ASN1Object toASN1Object() throws PKCSException;

  void setBlockSize(int blockSize);

  int getBlockSize();
}
