/* Replacement for the XML-signature library's class Transform: base of the transforms of a
   reference. Its input is an octet stream or a node set, with the URI the data came from (null for
   same-document data); transform() gives an InputStream or a NodeList. */
package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.util.URI;

import java.io.InputStream;

import org.w3c.dom.NodeList;

public abstract class Transform extends Algorithm {

  /** The input: an InputStream or a NodeList. */
  protected java.lang.Object input_;

  /** Where the input came from, or null. */
  protected URI inputURI_;

  protected String elementName() {
    return "Transform";
  }

  public void setInput(InputStream input) {
    setInput(input, null);
  }

  public void setInput(InputStream input, URI uri) {
    input_ = input;
    inputURI_ = uri;
  }

  public void setInput(NodeList input) {
    setInput(input, null);
  }

  public void setInput(NodeList input, URI uri) {
    input_ = input;
    inputURI_ = uri;
  }

  public abstract java.lang.Object transform() throws AlgorithmException;
}
