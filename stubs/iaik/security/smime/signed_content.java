// Replacement for the outside crypto library's class iaik.security.smime.signed_content: the JavaMail
// content handler that reads multipart/signed data as a SignedContent and writes a SignedContent back.
package iaik.security.smime;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;

public class signed_content implements DataContentHandler {

  private static final ActivationDataFlavor flavor = new ActivationDataFlavor(SignedContent.class, "multipart/signed", "SignedContent");

  public DataFlavor[] getTransferDataFlavors() {
    return new DataFlavor[] { flavor };
  }

  public Object getTransferData(DataFlavor df, DataSource ds) throws IOException {
    return flavor.equals(df) ? getContent(ds) : null;
  }

  public Object getContent(DataSource ds) throws IOException {
    try {
      return new SignedContent(ds);
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException(e.toString());
    }
  }

  public void writeTo(Object obj, String mimeType, OutputStream os) throws IOException {
    if (!(obj instanceof SignedContent))
      throw new IOException("signed_content writes only SignedContent, not " + (obj == null ? null : obj.getClass().getName()));
    try {
      ((SignedContent)obj).writeTo(os);
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException(e.toString());
    }
  }
}
