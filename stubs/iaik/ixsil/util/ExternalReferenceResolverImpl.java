/* Replacement for the XML-signature library's class ExternalReferenceResolverImpl: opens the data
   a URI names (file, http and the other schemes java.net.URL serves), a relative URI taken
   relative to the base URI given at construction. */
package iaik.ixsil.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ExternalReferenceResolverImpl {

  private final URI baseUri;

  public ExternalReferenceResolverImpl(URI baseUri) {
    this.baseUri = baseUri;
  }

  public InputStream resolve(URI uri) throws IOException {
    try {
      URI absolute = (baseUri == null || uri.isAbsolute()) ? uri : URI.absolutizeURI(baseUri, uri);
      if (!absolute.isAbsolute()) {
        return new java.io.FileInputStream(absolute.getPath());
      }
      return new URL(absolute.getURIWithoutReference()).openStream();
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException("cannot resolve " + uri + ": " + e.getMessage(), e);
    }
  }
}
