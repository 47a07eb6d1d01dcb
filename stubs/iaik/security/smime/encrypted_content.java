// Replacement for the outside crypto library's class iaik.security.smime.encrypted_content: the JavaMail
// content handler that reads application/pkcs7-mime data as a EncryptedContent and writes a EncryptedContent back.
package iaik.security.smime;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;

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
      return new EncryptedContent(ds);
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException(e.toString());
    }
  }

  public void writeTo(Object obj, String mimeType, OutputStream os) throws IOException {
    if (!(obj instanceof EncryptedContent))
      throw new IOException("encrypted_content writes only EncryptedContent, not " + (obj == null ? null : obj.getClass().getName()));
    try {
      ((EncryptedContent)obj).writeTo(os);
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException(e.toString());
    }
  }
}
