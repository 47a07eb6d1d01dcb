/* Replacement for the XML-signature library's class AlgorithmFactory: makes the algorithm an
   algorithm URI stands for. The algorithm properties (IXSILInit) map each URI to its class; the
   init property AlgorithmFactory.ImplementingClass may name a subclass to use as factory. */
package iaik.ixsil.algorithms;

import com.brabetix.runtime.ClassResolver;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.URI;

public class AlgorithmFactory {

  public static AlgorithmFactory createFactory() throws AlgorithmException {
    try {
      String name = IXSILInit.getInitProperty(IXSILConstants.INITPROP_ALGFACTORY_);
      return name == null ? new AlgorithmFactory() : (AlgorithmFactory) ClassResolver.loadClass(name).newInstance();
    } catch (Exception e) {
      throw new AlgorithmException("AlgorithmFactory.01", e);
    }
  }

  protected Algorithm create(URI uri, Class type) throws AlgorithmException {
    String className = null;
    try {
      className = IXSILInit.getAlgorithmProperty(uri.toString());
      if (className == null) {
        throw new AlgorithmException("AlgorithmFactory.02", new Object[] { uri.toString() });
      }
      Algorithm a = (Algorithm) ClassResolver.loadClass(className).newInstance();
      if (!type.isInstance(a)) {
        throw new AlgorithmException("AlgorithmFactory.03", new Object[] { uri.toString(), className });
      }
      a.setURI(uri);
      return a;
    } catch (AlgorithmException e) {
      throw e;
    } catch (Exception e) {
      throw new AlgorithmException("AlgorithmFactory.04", new Object[] { uri.toString(), className }, e);
    }
  }

  public Transform createTransform(URI uri) throws AlgorithmException {
    return (Transform) create(uri, Transform.class);
  }

  public DigestAlgorithm createDigestAlgorithm(URI uri) throws AlgorithmException {
    return (DigestAlgorithm) create(uri, DigestAlgorithm.class);
  }

  public SignatureAlgorithm createSignatureAlgorithm(URI uri) throws AlgorithmException {
    return (SignatureAlgorithm) create(uri, SignatureAlgorithm.class);
  }

  public CanonicalizationAlgorithm createCanonicalizationAlgorithm(URI uri) throws AlgorithmException {
    return (CanonicalizationAlgorithm) create(uri, CanonicalizationAlgorithm.class);
  }
}
