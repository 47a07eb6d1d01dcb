/* Replacement for the XML-signature library's interface InternalReferenceResolverInterface: resolves a same-document URI ("" or "#id") to the node set it stands for. */
package iaik.ixsil.core;

import iaik.ixsil.util.URI;

import org.w3c.dom.Document;

public interface InternalReferenceResolverInterface {

  /** The node set (a NodeList) the URI stands for in the document. */
  java.lang.Object resolve(URI uri, Document doc) throws Exception;
}
