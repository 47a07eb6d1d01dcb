// Replacement for the outside crypto library's class iaik.security.smime.pkcs10_content: the JavaMail
// content handler that reads application/pkcs10 data as a PKCS10Content and writes a PKCS10Content back.
package iaik.security.smime;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;

public class pkcs10_content implements DataContentHandler {

  private static final ActivationDataFlavor flavor = new ActivationDataFlavor(PKCS10Content.class, "application/pkcs10", "PKCS10Content");

  public DataFlavor[] getTransferDataFlavors() {
    return new DataFlavor[] { flavor };
  }

  public Object getTransferData(DataFlavor df, DataSource ds) throws IOException {
    return flavor.equals(df) ? getContent(ds) : null;
  }

  public Object getContent(DataSource ds) throws IOException {
    try {
      return new PKCS10Content(ds);
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException(e.toString());
    }
  }

  public void writeTo(Object obj, String mimeType, OutputStream os) throws IOException {
    if (!(obj instanceof PKCS10Content))
      throw new IOException("pkcs10_content writes only PKCS10Content, not " + (obj == null ? null : obj.getClass().getName()));
    try {
      ((PKCS10Content)obj).writeTo(os);
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException(e.toString());
    }
  }
}
