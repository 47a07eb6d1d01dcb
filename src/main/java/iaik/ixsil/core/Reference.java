package iaik.ixsil.core;

import iaik.ixsil.algorithms.Algorithm;
import iaik.ixsil.algorithms.AlgorithmFactory;
import iaik.ixsil.algorithms.DigestAlgorithm;
import iaik.ixsil.algorithms.Transform;
import iaik.ixsil.algorithms.TransformImplCanonicalXML;
import iaik.ixsil.exceptions.DOMUtilsException;
import iaik.ixsil.exceptions.IXSILIllegalArgumentException;
import iaik.ixsil.exceptions.ReferenceException;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.ExternalReferenceResolver;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * A Reference element of an XML signature, used in signing or verifying mode.
 */
class Reference implements SignerReference, VerifierReference {

    /**
     * signing = true
     */
    public final static boolean SIGNING_ = true;
    /**
     * verifying = false
     */
    public final static boolean VERIFYING_ = false;

    /**
     * explicitDataType = raw = false
     */
    public final static boolean EXPLICITDATATYPE_RAW_ = false;
    /**
     * explicitDataType = digestInput = true
     */
    public final static boolean EXPLICITDATATYPE_DIGESTINPUT_ = true;

    /**
     * The DOM Element this Reference represents.
     */
    protected Element referenceDOMElem_;

    /**
     * The DOM Element contains the value of the digest.
     */
    protected Element digestValueDOMElem_;

    /**
     * The "Id" Attribute.
     */
    protected Attr idAttr_;

    /**
     * The "URI" Attribute.
     */
    protected Attr uriAttr_;

    /**
     * The "Type" Attribute.
     */
    protected Attr typeAttr_;

    /**
     * The resolver for same-document references, provided by the containing class. Can be null.
     */
    protected InternalReferenceResolverInterface internalReferenceResolver_;

    /**
     * The AlgorithmFactory used to create Algorithm instances.
     */
    protected AlgorithmFactory algorithmFactory_;

    /**
     * The Transforms contained in this Reference.
     */
    protected Vector transforms_;

    /**
     * The digest algorithm used for creating the digest value.
     */
    protected DigestAlgorithm digestAlgorithm_;

    /**
     * The user set explicit data.
     */
    protected InputStream explicitData_;

    /**
     * Whether the user set explicit data is already digest input.
     */
    protected boolean explicitDataType_;

    /**
     * Creates a Reference for the given DOM element.
     *
     * @param mode specifies wether this reference is created in signing or verifying mode.
     */
    protected Reference(Element referenceDOMElem,
                        InternalReferenceResolverInterface internalReferenceResolver,
                        boolean mode)
            throws ReferenceException {
        internalReferenceResolver_ = internalReferenceResolver;
        if (mode == SIGNING_) {
            signingInit(referenceDOMElem);
        } else {
            verifyingInit(referenceDOMElem);
        }
    }

    private void signingInit(Element referenceDOMElem) {
        referenceDOMElem_ = referenceDOMElem;
        digestValueDOMElem_ = null;
        idAttr_ = null;
        uriAttr_ = null;
        typeAttr_ = null;
        // no AlgorithmFactory is used in signing mode.
        algorithmFactory_ = null;
        transforms_ = new Vector();
        digestAlgorithm_ = null;
        explicitData_ = null;

    }

    private void verifyingInit(Element referenceDOMElem)
            throws ReferenceException {
        // create algorithms, check and parse elements.
        try {
            referenceDOMElem_ = referenceDOMElem;
            // find and store references to sub-elements of what we're supposed
            // to represent
            idAttr_ = referenceDOMElem_.getAttributeNodeNS(null, "Id");
            uriAttr_ = referenceDOMElem_.getAttributeNodeNS(null, "URI");
            typeAttr_ = referenceDOMElem_.getAttributeNodeNS(null, "Type");

            // save the factory that is used for creating algorithms
            algorithmFactory_ = AlgorithmFactory.createFactory();

            // create transforms, if present.
            transforms_ = new Vector();
            Element transformsElem = DOMUtils.getChildElementByTagNameNS(referenceDOMElem_,
                    "http://www.w3.org/2000/09/xmldsig#",
                    "Transforms",
                    1);
            if (transformsElem != null) {
                URI transformURI = null;
                Algorithm transformAlgo = null;
                Element transformElem = null;
                int i = 1;
                do {
                    transformElem = DOMUtils.getChildElementByTagNameNS(transformsElem,
                            "http://www.w3.org/2000/09/xmldsig#",
                            "Transform",
                            i);
                    if (transformElem != null) {
                        // get transform URI
                        String transformURIStr = transformElem.getAttributeNS(null,
                                "Algorithm");
                        if (transformURIStr == null) {
                            java.lang.Object[] exArgs = {new Integer(i)};
                            throw new ReferenceException(
                                    "Reference.19", exArgs);
                        }
                        // create transform
                        transformURI = new URI(transformURIStr);
                        transformAlgo = algorithmFactory_.createTransform(transformURI);
                        // set transform parameters
                        transformAlgo.setParameters(transformElem);
                        // add transform to transforms vector
                        transforms_.addElement(transformAlgo);
                        i++;
                    }
                } while (transformElem != null);
            }

            // create digest algorithm
            Element digestMethodElem = DOMUtils.getChildElementByTagNameNS(referenceDOMElem_,
                    "http://www.w3.org/2000/09/xmldsig#",
                    "DigestMethod",
                    1);
            if (digestMethodElem == null) {
                throw new ReferenceException("Reference.02");
            }
            String digestAlgorithmURIStr = digestMethodElem.getAttributeNS(null,
                    "Algorithm");
            if (digestAlgorithmURIStr == null) {
                throw new ReferenceException("Reference.03");
            }
            URI digestAlgorithmURI = new URI(digestAlgorithmURIStr);
            digestAlgorithm_ = algorithmFactory_.createDigestAlgorithm(digestAlgorithmURI);
            // set digest algorithm parameters
            digestAlgorithm_.setParameters(digestMethodElem);

            // store reference to digest value element
            digestValueDOMElem_ = DOMUtils.getChildElementByTagNameNS(referenceDOMElem_,
                    "http://www.w3.org/2000/09/xmldsig#",
                    "DigestValue",
                    1);
            if (digestValueDOMElem_ == null) {
                throw new ReferenceException("Reference.04");
            }

            explicitData_ = null;

            return;

        } catch (Exception ex) {
            if (ex instanceof ReferenceException) {
                throw (ReferenceException) ex;
            }
            // all exceptions must be premapped to ReferenceException
            throw new ReferenceException("Reference.01", ex);
        }
    }

    /**
     * Sets the Id attribute.
     *
     * @param id the value to set the attribute to.
     */
    public void setId(String id) {
        DOMUtils.setIdAttribute(referenceDOMElem_, null, "", "Id", id);
    }

    /**
     * Gets the value of the Id attribute.
     *
     * @return the string value of the Id attribute or null if attribute is not set.
     * @see iaik.ixsil.util.URI
     */
    public String getId() {
        if (idAttr_ == null) {
            return null;
        }
        return idAttr_.getValue();
    }

    /**
     * Sets the URI attribute.
     *
     * @param uri the value to set the attribute to.
     */
    public void setURI(URI uri) {
        String u = uri == null ? null : uri.toString();
        DOMUtils.setAttribute(referenceDOMElem_, null, "", "URI", u);
        uriAttr_ = referenceDOMElem_.getAttributeNodeNS(null, "URI");
    }

    /**
     * Gets the value of the URI attribute.
     *
     * @return the string value of the URI attribute or null if attribute is not set.
     * @see iaik.ixsil.util.URI
     */
    public String getURI() {
        if (uriAttr_ == null) {
            return null;
        }
        return uriAttr_.getValue();
    }

    /**
     * Sets the Type attribute.
     *
     * @param type the value to set the attribute to.
     */
    public void setType(URI type) {
        String t = type == null ? null : type.toString();
        DOMUtils.setAttribute(referenceDOMElem_, null, "", "Type", t);
        typeAttr_ = referenceDOMElem_.getAttributeNodeNS(null, "Type");
    }

    /**
     * Gets the value of the Type attribute.
     *
     * @return the string value of the type attribute or null if attribute is not set.
     * @see iaik.ixsil.util.URI
     */
    public String getType() {
        if (typeAttr_ == null) {
            return null;
        }
        return typeAttr_.getValue();
    }

    /**
     * Sets the Digest Algorithm. If a Digest Algorithm has already been set, the old one will be
     * replaced.
     *
     * @param algo the {@link DigestAlgorithm} to be set.
     * @throws ReferenceException if the DigestMethod element cannot be added to the DOM.
     */
    public void setDigestAlgorithm(DigestAlgorithm algo)
            throws ReferenceException {
        try {
            if (digestAlgorithm_ == null) { // no algorithm has been set yet
                // check if a DigestMethod element is already present
                Element firstDigestChild_ = DOMUtils.getChildElementByTagNameNS(referenceDOMElem_,
                        "http://www.w3.org/2000/09/xmldsig#",
                        "DigestMethod",
                        1);
                if (firstDigestChild_ == null) {
                    // add as the last child
                    referenceDOMElem_.appendChild(algo.toElement(referenceDOMElem_.getOwnerDocument()));
                } else {
                    // add before the present DigestMethod element
                    referenceDOMElem_.insertBefore(algo.toElement(referenceDOMElem_.getOwnerDocument()),
                            firstDigestChild_);
                }
            } else { // replace old algorithm
                Element oldDigestMethodElem_ = DOMUtils.getChildElementByTagNameNS(referenceDOMElem_,
                        "http://www.w3.org/2000/09/xmldsig#",
                        "DigestMethod",
                        1);
                referenceDOMElem_.replaceChild(algo.toElement(referenceDOMElem_.getOwnerDocument()),
                        oldDigestMethodElem_);
            }
            digestAlgorithm_ = algo;
        } catch (Exception ex) {
            // all exceptions must be premapped to ReferenceException
            throw new ReferenceException("Reference.05", ex);
        }
    }

    /**
     * Gets the current set Digest Algorithm object.
     *
     * @return the current Digest Algorithm object.
     */
    public DigestAlgorithm getDigestAlgorithm() {
        return digestAlgorithm_;
    }

    /**
     * Sets the Transform algorithms of this Reference.
     *
     * @param transforms the Transform algorithms in the order that they
     *                   are to be applied.
     * @throws ReferenceException if there is an illegal element in the given vector,
     *                            if the vector is present but emtpy or the DOM cannot be updated.
     */
    public void setTransforms(Vector transforms)
            throws ReferenceException {

        if (transforms != null) {
            // if there are any Transform elements they must be added in a
            // Transforms element which must not be empty
            if (transforms.size() == 0) {
                throw new ReferenceException("Reference.06");
            }
            // check algorithms in vector
            Enumeration transformsEnum = transforms.elements();
            while (transformsEnum.hasMoreElements()) {
                if (!(transformsEnum.nextElement() instanceof Transform)) {
                    // vector contains an invalid Object
                    throw new ReferenceException("Reference.07");
                }
            }
        }

        // algorithms and vector are syntactuly correct.
        // set vector to member variable
        transforms_ = transforms == null ? new Vector() : transforms;

        // assemble XML element tree
        try {
            Element transformsElem_ = DOMUtils.getChildElementByTagNameNS(referenceDOMElem_,
                    "http://www.w3.org/2000/09/xmldsig#",
                    "Transforms",
                    1);
            if (transforms != null) {
                Element transformElem = null;
                Transform transform = null;
                if (transformsElem_ != null) {
                    // delete all children
                    while (transformsElem_.getFirstChild() != null) {
                        transformsElem_.removeChild(transformsElem_.getFirstChild());
                    }
                } else {
                    // create <Transforms>
                    transformsElem_ = createAndInsertTransforms();
                }

                Enumeration transformEnum = transforms.elements();
                while (transformEnum.hasMoreElements()) {
                    transform = (Transform) transformEnum.nextElement();
                    transformElem = transform.toElement(referenceDOMElem_.getOwnerDocument());
                    // append child to <Transforms>
                    transformsElem_.appendChild(transformElem);
                }
            } else { // transforms == null
                if (transformsElem_ == null) { // element is already removed
                    return;
                }
                // remove <Transforms>
                referenceDOMElem_.removeChild(transformsElem_);
            }
        } catch (Exception ex) {
            // all exceptions must be premapped to ReferenceException
            throw new ReferenceException("Reference.08", ex);
        }
    }

    /**
     * <p>Inserts a Transform instance at the given position, for example after
     * verification has succeeded.
     * </p>
     *
     * @param transform the instance to be inserted, not null.
     * @param idx       the position at which the transform will be put, must be between 0
     *                  and the number of transforms in this reference or the method will return null;
     * @return the transform instance that is passed into the method or null if no instance was added.
     * @throws ReferenceException if an exception occurs while adding them element to the DOM
     */
    public Transform insertTransformAt_2(Transform transform, int idx)
            throws ReferenceException {
        // 0 <= idx <= transforms_.size
        if (transform == null) {
            throw new IXSILIllegalArgumentException("IXSILIllegalArgument.01");
        }
        int numTransforms = transforms_.size();
        if ((idx < 0) || (idx > numTransforms)) {
            return null;
        }
        try {
            transforms_.insertElementAt(transform, idx);

            Element transformsElem_ = DOMUtils.getChildElementByTagNameNS(
                    referenceDOMElem_,
                    "http://www.w3.org/2000/09/xmldsig#",
                    "Transforms",
                    1);
            if (transformsElem_ == null) { // create <Transforms>
                transformsElem_ = createAndInsertTransforms();
            }
            if (idx < numTransforms) {
                // get the tranform element, that is to be supplanted by new transform elem
                Element nextOneTransformElem_ = DOMUtils.getChildElementByTagNameNS(
                        transformsElem_,
                        "http://www.w3.org/2000/09/xmldsig#",
                        "Transform",
                        idx + 1);
                // insert the new transform before this element.
                transformsElem_.insertBefore(transform.toElement(referenceDOMElem_.getOwnerDocument()),
                        nextOneTransformElem_);
            } else {
                // add the transform elem as the last child elem into Transforms element
                transformsElem_.appendChild(transform.toElement(referenceDOMElem_.getOwnerDocument()));
            }
            return transform;
        } catch (Exception ex) {
            // all exceptions must be premapped to ReferenceException
            throw new ReferenceException("Reference.09", ex);
        }
    }

    /**
     * <p>Removes the Transform instance at the given position, for example one added via a call to
     * {@link #insertTransformAt_2(iaik.ixsil.algorithms.Transform,int)}.
     * </p>
     *
     * @param idx the position of the transform to be removed, must be between 0
     *            and the number of transforms minus one or the method will return null.
     * @return the instance that is to be removed.
     * @throws ReferenceException if an exception occurs while removing the element from the DOM tree.
     */
    public Transform removeTransformAt_2(int idx)
            throws ReferenceException {
        int numTransforms = transforms_.size() - 1;
        if ((idx < 0) || (idx > numTransforms)) {
            return null;
        }
        try {
            Transform ret = (Transform) transforms_.elementAt(idx);
            transforms_.removeElementAt(idx);
            Element transformsElem_ = DOMUtils.getChildElementByTagNameNS(referenceDOMElem_,
                    "http://www.w3.org/2000/09/xmldsig#",
                    "Transforms",
                    1);
            if (numTransforms == 0) {
                // remove entire transforms elem
                referenceDOMElem_.removeChild(transformsElem_);
            } else {
                // remove the transforms at idx
                Element nextOneTransformElem_ = DOMUtils.getChildElementByTagNameNS(
                        transformsElem_,
                        "http://www.w3.org/2000/09/xmldsig#",
                        "Transform",
                        idx + 1);
                transformsElem_.removeChild(nextOneTransformElem_);
            }
            return ret;
        } catch (Exception ex) {
            // all exceptions must be premapped to ReferenceException
            throw new ReferenceException("Reference.10", ex);
        }
    }

    /**
     * Gets the Transform algorithms of this Reference.
     *
     * @return the set Transform algorithms.
     */
    public Transform[] getTransforms() {
        Transform[] ret = new Transform[transforms_.size()];
        transforms_.copyInto(ret);
        return ret;
    }

    /**
     * This is the setter method for use in creation mode. If set, the contained data will be written as the
     * input of the first transform algorithm, instead of retrieving the data specified by
     * the URI Attribute.
     *
     * @param explicitData the data that is to be added as the first input of the transform.
     * @param digestInput  whether the explicitData is already in digestInput format
     */
    public void setExplicitData(InputStream explicitData, boolean digestInput) {
        if (explicitData == null) {
            throw new IXSILIllegalArgumentException("IXSILIllegalArgument.01");
        }
        explicitData_ = explicitData;
        explicitDataType_ = digestInput;
    }

    /**
     * Calculates the digest values and puts it into the Reference element.
     */
    protected void computeDigest()
            throws ReferenceException {
        try {
            // Calculate digest value and base 64 encode the result
            byte[] digestValue =
                    Utils.base64Encode(calculateDigestValue());

            // create the DigestValue element
            Element digestValue_ = referenceDOMElem_.getOwnerDocument().createElementNS(
                    "http://www.w3.org/2000/09/xmldsig#", "dsig:DigestValue");
            Text t = null;

            String digestValueStr_ = null;
            try {
                digestValueStr_ = new String(digestValue, "iso_8859-1");
            } catch (UnsupportedEncodingException ex)
            // fallback charset in case the first is not available.
            {
                try {
                    digestValueStr_ = new String(digestValue, "iso8859-1");
                } catch (UnsupportedEncodingException ex1)
                // ultimately revert to the platform default
                {
                    digestValueStr_ = new String(digestValue);
                }
            }
            t = referenceDOMElem_.getOwnerDocument().createTextNode(digestValueStr_);
            digestValue_.appendChild(t);

            // replace the old digestValue Element or add a new one if not present
            if (digestValueDOMElem_ != null) {
                referenceDOMElem_.replaceChild(digestValue_, digestValueDOMElem_);
            } else {
                referenceDOMElem_.appendChild(digestValue_);
            }

            digestValueDOMElem_ = digestValue_;

        } catch (Exception ex) {
            if (ex instanceof ReferenceException) {
                throw (ReferenceException) ex;
            }
            // all exceptions must be premapped to ReferenceException
            throw new ReferenceException("Reference.14", ex);
        }
    }

     /**
     * Verifies the digest values contained in the Reference against the digest values
     * computed from the retrieved data.
     *
     * @return true if the digest matches, false otherwise.
     */
    public boolean verifyDigest()
            throws ReferenceException {
        try {
            byte[] currentDigestValue =
                    calculateDigestValue();
            byte[] storedDigestValue = null;

            try {
                storedDigestValue =
                        Utils.base64Decode(((Text) digestValueDOMElem_.getFirstChild()).getNodeValue().getBytes("iso_8859-1"));
            } catch (UnsupportedEncodingException ex) {
                try {
                    storedDigestValue =
                            Utils.base64Decode(((Text) digestValueDOMElem_.getFirstChild()).getNodeValue().getBytes("iso8859-1"));
                } catch (UnsupportedEncodingException ex1) {
                    storedDigestValue =
                            Utils.base64Decode(((Text) digestValueDOMElem_.getFirstChild()).getNodeValue().getBytes());
                }
            }

            return Utils.arraysAreEqual(currentDigestValue, storedDigestValue);

        } catch (Exception ex) {
            if (ex instanceof ReferenceException) {
                throw (ReferenceException) ex;
            }
            // all exceptions must be premapped to ReferenceException
            throw new ReferenceException("Reference.15", ex);
        }
    }

    /**
     * Checks if the Type attribute of this Reference indicates that it is a
     * Reference to a Manifest.
     *
     * @return true if this is a Reference to a Manifest, false otherwise
     */
    public boolean refersToManifest() {
        if (typeAttr_ == null) {
            return false;
        }
        if (typeAttr_.getValue() == null) {
            return false;
        }
        return typeAttr_.getValue().equals("http://www.w3.org/2000/09/xmldsig#Manifest");
    }

    /**
     * Checks if the Type attribute of this Reference indicates that it is a
     * a Reference to an Object.
     *
     * @return true if this is a Reference to an Object, false otherwise
     */
    public boolean refersToObject() {
        if (typeAttr_ == null) {
            return false;
        }
        if (typeAttr_.getValue() == null) {
            return false;
        }
        return typeAttr_.getValue().equals("http://www.w3.org/2000/09/xmldsig#Object");
    }

    /**
     * Checks if the Type attribute indicates that it is a Reference to SignatureProperties.
     *
     * @return true if this is a Reference to SignatureProperties, false otherwise.
     */
    public boolean refersToSignatureProperties() {
        if (typeAttr_ == null) {
            return false;
        }
        if (typeAttr_.getValue() == null) {
            return false;
        }
        return typeAttr_.getValue().equals("http://www.w3.org/2000/09/xmldsig#SignatureProperties");
    }

    /**
     * Checks if the Type attribute indicates that it is a Reference to a SignatureProperty.
     *
     * @return true if this is a Reference to a SignatureProperty, false otherwise.
     */
    public boolean refersToSignatureProperty() {
        if (typeAttr_ == null) {
            return false;
        }
        if (typeAttr_.getValue() == null) {
            return false;
        }
        return typeAttr_.getValue().equals("http://www.w3.org/2000/09/xmldsig#SignatureProperty");
    }


    /**
     * Dereferences this Reference to a Manifest.
     *
     * @return the Manifest this Reference references
     * @throws ReferenceException if the URI does not point to a Manifest.
     */
    public VerifierManifest dereferenceManifest()
            throws ReferenceException {
        try {
            Element manifestElem = dereferenceSpecialElement("Manifest");
            // create manifest
            URI manifestURI = new URI(uriAttr_.getValue());
            return new Manifest(manifestElem,
                    manifestURI.isReference() ? internalReferenceResolver_ : null,
                    Reference.VERIFYING_);

        } catch (Exception ex) {
            java.lang.Object[] exArgs = {"Manifest",
                               uriAttr_ == null ? null : uriAttr_.getValue()};
            throw new ReferenceException("Reference.16", exArgs, ex);
        }
    }


     /**
     * Dereferences this Reference to a SignatureProperties.
     *
     * @return the SignatureProperties this Reference references
     * @throws ReferenceException if the URI does not point to a SignatureProperties.
     */
    public VerifierSignatureProperties dereferenceSignatureProperties()
      throws ReferenceException {
      try {
        Element signaturePropertiesElem = dereferenceSpecialElement(
          "SignatureProperties");
        // create signature properties
        return new SignatureProperties(signaturePropertiesElem);

      } catch (Exception ex) {
        java.lang.Object[] exArgs = {"SignatureProperties",
                           uriAttr_ == null ? null : uriAttr_.getValue()};
        throw new ReferenceException("Reference.16", exArgs, ex);
      }
    }


    /**
     * Dereferences this Reference to a SignatureProperty.
     *
     * @return the SignatureProperty this Reference references
     * @throws ReferenceException if the URI does not point to a SignatureProperty.
     */
    public SignatureProperty dereferenceSignatureProperty()
            throws ReferenceException {
        try {
            Element signaturePropertyElem = dereferenceSpecialElement(
                    "SignatureProperty");
            return new SignatureProperty(signaturePropertyElem);

        } catch (Exception ex) {
            java.lang.Object[] exArgs = {"SignatureProperty",
                               uriAttr_ == null ? null : uriAttr_.getValue()};
            throw new ReferenceException("Reference.16", exArgs, ex);
        }
    }

    /**
     * Dereferences this Reference to a Object.
     *
     * @return the Object this Reference references
     * @throws ReferenceException if the URI does not point to a Object.
     */
    public Object dereferenceObject()
            throws ReferenceException {
        try {
            Element objectElem = dereferenceSpecialElement("Object");
            // create object
            return new Object(objectElem);

        } catch (Exception ex) {
            java.lang.Object[] exArgs = {"Object",
                               uriAttr_ == null ? null : uriAttr_.getValue()};
            throw new ReferenceException("Reference.16", exArgs, ex);
        }
    }

    protected Element getReferenceDOMElem() {
        return referenceDOMElem_;
    }

    /**
     * Creates a new Transform elem and inserts it at the appropriate position .
     * Appropriate meaning before DigestMethod and DigestValue elements.
     *
     * @return the newly created transforms elem.
     */
    protected Element createAndInsertTransforms()
            throws DOMUtilsException {
        // create <Transforms>
        Document doc = referenceDOMElem_.getOwnerDocument();
        Element transformsElem_ = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#",
                "dsig:Transforms");
        // insert transformsElem before DigestMethod
        Element digestAlgoElem_ = DOMUtils.getChildElementByTagNameNS(referenceDOMElem_,
                "http://www.w3.org/2000/09/xmldsig#",
                "DigestMethod",
                1);
        if (digestAlgoElem_ == null) { // maybe DigestValue element exists already
            digestAlgoElem_ = DOMUtils.getChildElementByTagNameNS(referenceDOMElem_,
                    "http://www.w3.org/2000/09/xmldsig#",
                    "DigestValue",
                    1);
        }
        if (digestAlgoElem_ == null) { // otherwise add as last child
            referenceDOMElem_.appendChild(transformsElem_);
        } else {
            referenceDOMElem_.insertBefore(transformsElem_, digestAlgoElem_);
        }
        return transformsElem_;
    }

    /**
     * Helper method for computing digest values. Used by computeDigest and verifyDigest.
     */
    protected byte[] calculateDigestValue()
            throws ReferenceException {

        // compute the Digest using the set digest algorithm.
        if (digestAlgorithm_ == null) {
            // User has not yet set Digest to use.
            throw new ReferenceException("Reference.11");
        }

        // Initialise the digest input source with the explicit data; if not set,
        // the data specified by the URI attribute is retrieved
        java.lang.Object intermediateResult_ = explicitData_;
        try {
            // check if explicit data was set
            if (explicitData_ == null) {
                // no --> search URI attribute and retrieve data
                if (uriAttr_ == null) {
                    // references without URI are not supported
                    throw new ReferenceException("Reference.12");
                }

                URI uri = new URI(uriAttr_.getValue());
                // See if we deal with an internal, an external or an empty Reference.
                if (uri.isEmpty() ||
                        uri.isReference()) {
                    intermediateResult_ = internalReferenceResolver_.resolve(uri);
                } else {
                    intermediateResult_ = ExternalReferenceResolver.resolve(uri);
                }
            }

            // apply all transforms

            if ((explicitData_ == null) || (!explicitDataType_)) {
                Enumeration transformsEnum = transforms_.elements();

                Transform tempAlgorithm = null;
                int count = 0;

                while (transformsEnum.hasMoreElements()) {
                    tempAlgorithm = (Transform) transformsEnum.nextElement();

                    if (intermediateResult_ instanceof InputStream) {
                        tempAlgorithm.setInput((InputStream) intermediateResult_);
                    } else {
                        tempAlgorithm.setInput((NodeList) intermediateResult_);
                    }
                    intermediateResult_ = tempAlgorithm.transform();
                }
            }
            if (intermediateResult_ instanceof NodeList) {
                // canonicalize the data to bytes.
                Transform c_14n_algo_ = new TransformImplCanonicalXML();
                c_14n_algo_.setInput((NodeList) intermediateResult_);
                intermediateResult_ = c_14n_algo_.transform();
            }

            // intermediateResult_ now contains the data to be digested.
            digestAlgorithm_.setInput((InputStream) intermediateResult_);
            return Utils.readFromInputStream(digestAlgorithm_.digest());
        } catch (Exception ex) {
            // all exceptions must be premapped to ReferenceException
            throw new ReferenceException("Reference.13", ex);
        } finally {
            explicitData_ = null;
        }
    }

    /** Dereferences a Manifest, Object, SignatureProperty or a SignatureProperties element
     *
     * @param localName the local name for the element
     *
     * @return the element with the given name
     */
    protected Element dereferenceSpecialElement(String localName)
            throws ReferenceException {
        if (uriAttr_ == null) {
            throw new ReferenceException("Reference.12");
        }

        try {
            URI uri = new URI(uriAttr_.getValue());

            if (uri.isEmpty()) {
                throw new ReferenceException("Reference.18");
            }

            Element elem = null;

            if (uri.isReference()) {
                elem = referenceDOMElem_.getOwnerDocument().getElementById(uri.getReference());
            } else {
                // parse document
                Document doc = DOMUtils.createDocumentFromXMLInstance(ExternalReferenceResolver.resolve(uri),
                        1);
                elem = doc.getDocumentElement();
            }

            if (!DOMUtils.checkExpandedElementName(elem,
                    "http://www.w3.org/2000/09/xmldsig#",
                    localName)) {

                java.lang.Object[] exArgs = {localName,
                                   uriAttr_.getValue()};
                throw new ReferenceException("Reference.17", exArgs);
            }

            return elem;
        } catch (Exception ex) {
            java.lang.Object[] exArgs = {localName,
                               uriAttr_.getValue()};
            throw new ReferenceException("Reference.16", exArgs, ex);
        }
    }

}
