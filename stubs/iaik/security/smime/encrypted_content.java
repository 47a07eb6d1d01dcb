// Replacement for the outside crypto library's class iaik.security.smime.encrypted_content: the JavaMail
// content handler that reads application/pkcs7-mime data as a EncryptedContent, or as an opaque
// SignedContent when the PKCS#7 data is signed data, and writes either back.
package iaik.security.smime;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.mail.util.ByteArrayDataSource;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public class encrypted_content implements DataContentHandler {

  private static final ActivationDataFlavor flavor = new ActivationDataFlavor(EncryptedContent.class, "application/pkcs7-mime", "EncryptedContent");

  public DataFlavor[] getTransferDataFlavors() {
    return new DataFlavor[] { flavor };
  }

  public Object getTransferData(DataFlavor df, DataSource ds) throws IOException {
    return flavor.equals(df) ? getContent(ds) : null;
  }

  public Object getContent(DataSource ds) throws IOException {
    try {
      byte[] data = ds.getInputStream().readAllBytes();
      ByteArrayDataSource copy = new ByteArrayDataSource(data, ds.getContentType());
      if (isSignedData(data))
        return new SignedContent(copy);
      return new EncryptedContent(copy);
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException(e.toString());
    }
  }

  private static boolean isSignedData(byte[] data) {
    try {
      return ContentInfo.getInstance(ASN1Primitive.fromByteArray(data)).getContentType().equals(PKCSObjectIdentifiers.signedData);
    } catch (Exception e) {
      return false;
    }
  }

  public void writeTo(Object obj, String mimeType, OutputStream os) throws IOException {
    if (!(obj instanceof EncryptedContent) && !(obj instanceof SignedContent))
      throw new IOException("encrypted_content writes only EncryptedContent or SignedContent, not " + (obj == null ? null : obj.getClass().getName()));
    try {
      if (obj instanceof SignedContent)
        ((SignedContent)obj).writeTo(os);
      else
        ((EncryptedContent)obj).writeTo(os);
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException(e.toString());
    }
  }
}
