/* Replacement for the XML-signature library's SignedInfo implementation, which the tree's
   XMLSignatureImpl uses: the dsig:SignedInfo element with its canonicalization method, signature method
   and references. A SignedInfo read for verifying makes its algorithms (AlgorithmFactory) and
   references from the element; one made for signing starts empty. */
package iaik.ixsil.core;

import iaik.ixsil.algorithms.AlgorithmFactory;
import iaik.ixsil.algorithms.CanonicalizationAlgorithm;
import iaik.ixsil.algorithms.SignatureAlgorithm;
import iaik.ixsil.exceptions.SignatureException;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

class SignedInfoImpl implements SignerSignedInfo, VerifierSignedInfo {

  private static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";

  Element signedInfoDOMElem_;

  private CanonicalizationAlgorithm c14nAlgorithm_;
  private SignatureAlgorithm signatureAlgorithm_;
  private final List references_ = new ArrayList();

  SignedInfoImpl(Element signedInfoDOMElem, SignatureContext ctx, boolean signing) throws SignatureException {
    signedInfoDOMElem_ = signedInfoDOMElem;
    if (signing) {
      return;
    }
    try {
      AlgorithmFactory factory = AlgorithmFactory.createFactory();
      Element c14n = DOMUtils.getChildElementByTagNameNS(signedInfoDOMElem, DSIG, "CanonicalizationMethod", 1);
      Element sig = DOMUtils.getChildElementByTagNameNS(signedInfoDOMElem, DSIG, "SignatureMethod", 1);
      if (c14n == null || sig == null) {
        throw new SignatureException("SignedInfo.01");
      }
      c14nAlgorithm_ = factory.createCanonicalizationAlgorithm(new URI(c14n.getAttributeNS(null, "Algorithm")));
      c14nAlgorithm_.setParameters(c14n);
      signatureAlgorithm_ = factory.createSignatureAlgorithm(new URI(sig.getAttributeNS(null, "Algorithm")));
      signatureAlgorithm_.setParameters(sig);
      Element ref;
      for (int i = 1; (ref = DOMUtils.getChildElementByTagNameNS(signedInfoDOMElem, DSIG, "Reference", i)) != null; i++) {
        references_.add(new ReferenceImpl(ref, ctx.uriResolverParameters_, false));
      }
      if (references_.isEmpty()) {
        throw new SignatureException("SignedInfo.02");
      }
    } catch (SignatureException e) {
      throw e;
    } catch (Exception e) {
      throw new SignatureException("SignedInfo.03", e);
    }
  }

  public CanonicalizationAlgorithm getCanonicalizationAlgorithm() {
    return c14nAlgorithm_;
  }

  public SignatureAlgorithm getSignatureAlgorithm() {
    return signatureAlgorithm_;
  }

  /** The references, as a ReferenceImpl array. */
  public SignerReference[] getSignerReferences() {
    return (ReferenceImpl[]) references_.toArray(new ReferenceImpl[references_.size()]);
  }
}
