// Replacement for the outside crypto library's class iaik.pkcs.pkcs7.ContentInfoStream: the PKCS#7
// ContentInfo, a content type and its content. Decoding picks the content class by type (signed,
// enveloped, signed-and-enveloped data).
package iaik.pkcs.pkcs7;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ContentInfoStream {

  private ObjectID contentType;
  private ContentStream content;

  public ContentInfoStream(ContentStream content) {
    this.content = content;
    contentType = content.getContentType();
  }

  /**
   * The whole ContentInfo is decoded into memory in one DerCoder call before its content is
   * handled, whereas the library's stream class parses the content as it reads it.
   */
  public ContentInfoStream(InputStream is) throws PKCSParsingException, IOException {
    ASN1Object obj;
    try {
      obj = DerCoder.decode(is);
      contentType = (ObjectID)obj.getComponentAt(0);
    } catch (CodingException e) {
      throw new PKCSParsingException("Bad ContentInfo: " + e.getMessage());
    } catch (ClassCastException e) {
      throw new PKCSParsingException("Bad ContentInfo: " + e);
    }
    // Only signed, enveloped and signed-and-enveloped data are decoded here, and any other type,
    // plain data included, throws, unlike the library's class, which decodes those too.
    if (contentType.equals(ObjectID.pkcs7_signedData))
      content = new SignedDataStream();
    else if (contentType.equals(ObjectID.pkcs7_envelopedData))
      content = new EnvelopedDataStream();
    else if (contentType.equals(ObjectID.pkcs7_signedAndEnvelopedData))
      content = new SignedAndEnvelopedDataStream();
    else
      throw new PKCSParsingException("Unsupported content type " + contentType.getName());
    try {
      ASN1Object inner = (ASN1Object)((CON_SPEC)obj.getComponentAt(1)).getValue();
      if (content instanceof SignedDataStream)
        ((SignedDataStream)content).decode(inner);
      else
        ((EnvelopedDataStream)content).decode(inner);
    } catch (CodingException e) {
      throw new PKCSParsingException("Bad ContentInfo: " + e.getMessage());
    }
  }

  public ObjectID getContentType() {
    return contentType;
  }

  public ContentStream getContent() {
    return content;
  }

  public ASN1Object toASN1Object() throws PKCSException {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(contentType);
    seq.addComponent(new CON_SPEC(0, content.toASN1Object()));
    return seq;
  }

  public void writeTo(OutputStream os) throws PKCSException, IOException {
    DerCoder.encodeTo(toASN1Object(), os);
  }

  public String toString() {
    return "ContentInfo " + contentType.getName();
  }
}
