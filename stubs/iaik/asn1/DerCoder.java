// Replacement for the outside crypto library's class iaik.asn1.DerCoder: DER encoding of ASN1Object
// trees and decoding of DER (and BER) input, through Bouncy Castle's ASN.1 parser.
package iaik.asn1;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;

public class DerCoder {

  public static byte[] encode(ASN1Object obj) {
    return obj.toByteArray();
  }

  public static void encodeTo(ASN1Object obj, OutputStream os) throws IOException {
    os.write(obj.toByteArray());
  }

  public static ASN1Object decode(byte[] encoded) throws CodingException {
    try {
      return decode(new ByteArrayInputStream(encoded));
    } catch (IOException e) {
      throw new CodingException(e.getMessage());
    }
  }

  /** Reads the next complete ASN.1 object from the stream. */
  public static ASN1Object decode(InputStream is) throws IOException, CodingException {
    ASN1Primitive p;
    try {
      p = new ASN1InputStream(is).readObject();
    } catch (IOException e) {
      throw new CodingException("ASN.1 parse error: " + e.getMessage());
    } catch (RuntimeException e) {
      throw new CodingException("ASN.1 parse error: " + e);
    }
    if (p == null)
      throw new CodingException("No ASN.1 object in input");
    return ASN1Object.fromPrimitive(p);
  }
}
