/*
 * Represents one XML Signature Reference element, either parsed from an existing element for
 * verification or built up by setters for signing. calculateDigestValue drives the digest: it
 * takes explicit data if set, otherwise resolves the URI through the local resolver (empty or
 * fragment URI) or the external one. It then runs the data through the transforms in list order,
 * canonicalizes a remaining node list and digests the result. computeDigest writes the base64
 * digest into a DigestValue child, and verifyDigest compares a fresh digest with the stored one.
 * The dereference methods load the element the URI points to and wrap it as the matching type.
 */
package iaik.ixsil.core;

import iaik.ixsil.algorithms.Algorithm;
import iaik.ixsil.algorithms.AlgorithmFactory;
import iaik.ixsil.algorithms.DigestAlgorithm;
import iaik.ixsil.algorithms.Transform;
import iaik.ixsil.algorithms.TransformImplCanonicalXML;
import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.ReferenceException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

class ReferenceImpl implements VerifierReference, SignerReference {

	/**
	 * Set by ManifestImpl on add and remove; while true, setId is ignored.
	 */
	protected boolean addedToContainer_;

	/**
	 * When true, explicit data is digested without running the transforms.
	 */
	protected boolean explicitDataType_;

	/**
	 * Used for one digest only: calculateDigestValue clears it in its finally block, so it must be
	 * set again before each computeDigest or verifyDigest.
	 */
	protected InputStream explicitData_;

	protected DigestAlgorithm digestAlgorithm_;

	/**
	 * Kept in the same order as the Transform children of the Transforms element; the insert and
	 * remove methods change both together.
	 */
	protected List transforms_;

	protected AlgorithmFactory algorithmFactory_;

	protected UriResolverParameters uriResolverParameters_;

	protected Attr typeAttr_;

	protected Attr uriAttr_;

	protected Attr idAttr_;

	/**
	 * Replaced by computeDigest and read back by verifyDigest; it is null until a digest is
	 * written or parsed.
	 */
	protected Element digestValueDOMElem_;

	protected Element referenceDOMElem_;

	public void setURI(URI uri) {
		String value = (uri == null) ? null : uri.toString();

		// The node is re-read after the change, so uriAttr_ follows the element and is null when
		// it has no URI attribute. Unlike setId, this is not blocked once the reference has been
		// added.
		DOMUtils.setAttribute(referenceDOMElem_, null, "", "URI", value);

		this.uriAttr_ = referenceDOMElem_.getAttributeNodeNS(null, "URI");
	}

	public void setType(URI uri) {
		String value = (uri == null) ? null : uri.toString();

		DOMUtils.setAttribute(referenceDOMElem_, null, "", "Type", value);

		this.typeAttr_ = referenceDOMElem_.getAttributeNodeNS(null, "Type");
	}

	public void setId(String id) {
		if (addedToContainer_) {
			return;
		}
		DOMUtils.setAttribute(referenceDOMElem_, null, "", "Id", id);

		this.idAttr_ = (id == null) ? null : referenceDOMElem_.getAttributeNodeNS(null, "Id");
	}

	public void setExplicitData(InputStream input, boolean nonxmlType) {
		Utils.checkArgForNull(input, "explicitData");
		explicitData_ = input;
		explicitDataType_ = nonxmlType;
	}

	/**
	 * On the first call a DigestMethod element is appended, or placed before an existing
	 * DigestMethod child. Later calls replace the first DigestMethod child. digestAlgorithm_
	 * changes only after the DOM step succeeds, so a failure keeps the previous algorithm.
	 */
	public void setDigestAlgorithm(DigestAlgorithm algor) throws ReferenceException {
		Utils.checkArgForNull(algor, "digestAlgorithm");
		try {
			if (digestAlgorithm_ == null) {

				Element child = DOMUtils.getChildElementByTagNameNS(referenceDOMElem_,
						"http://www.w3.org/2000/09/xmldsig#",
						"DigestMethod",
						1);

				if (child == null) {
					referenceDOMElem_.appendChild(algor.toElement(referenceDOMElem_.
							getOwnerDocument()));
				}
				else {
					referenceDOMElem_.insertBefore(
							algor.toElement(referenceDOMElem_.getOwnerDocument()),
							child);
				}
			}
			else {
				Element child = DOMUtils.getChildElementByTagNameNS(referenceDOMElem_,
						"http://www.w3.org/2000/09/xmldsig#",
						"DigestMethod",
						1);

				referenceDOMElem_.replaceChild(algor.toElement(referenceDOMElem_.
						getOwnerDocument()),
						child);
			}
			digestAlgorithm_ = algor;
		}
		catch (AlgorithmException ex) {
			throw new ReferenceException("Reference.02", ex);
		}
	}

	public void removeTransformAt(int position) {
		// The checked condition marks positions outside 0..size-1.
		Utils.checkArgForCondition("position",
				(position < 0 || position >= transforms_.size()));
		// count is the size after removal. For example, removing position 0 from one transform
		// gives 0, and the whole Transforms element is dropped. Otherwise the Transform at 1-based
		// position+1 is removed from the element taken as the first child.
		int count = transforms_.size() - 1;

		transforms_.remove(position);

		Element transformsElem = (Element) referenceDOMElem_.getFirstChild();

		if (count == 0) {
			referenceDOMElem_.removeChild(transformsElem);
		}
		else {
			transformsElem.removeChild(DOMUtils.getChildElementByTagNameNS(transformsElem,
					"http://www.w3.org/2000/09/xmldsig#",
					"Transform",
					position + 1));
		}
	}

	/**
	 * These four checks compare the Type attribute with the exact type URI; a reference without a
	 * Type attribute never matches.
	 */
	public boolean refersToSignatureProperty() {
		if (this.typeAttr_ == null) {
			return false;
		}
		else if (typeAttr_.getValue() == null) {
			return false;
		}
		return (typeAttr_.getValue().equals(
				"http://www.w3.org/2000/09/xmldsig#SignatureProperty"));
	}

	public boolean refersToSignatureProperties() {
		if (this.typeAttr_ == null) {
			return false;
		}
		else if (typeAttr_.getValue() == null) {
			return false;
		}
		return (typeAttr_.getValue().equals(
				"http://www.w3.org/2000/09/xmldsig#SignatureProperties"));
	}

	public boolean refersToObject() {
		if (this.typeAttr_ == null) {
			return false;
		}
		else if (typeAttr_.getValue() == null) {
			return false;
		}
		return (typeAttr_.getValue().equals(
				"http://www.w3.org/2000/09/xmldsig#Object"));
	}

	public boolean refersToManifest() {
		if (this.typeAttr_ == null) {
			return false;
		}
		else if (typeAttr_.getValue() == null) {
			return false;
		}
		return (typeAttr_.getValue().equals(
				"http://www.w3.org/2000/09/xmldsig#Manifest"));
	}

	/**
	 * position may equal the current size, which appends. count is the size before the insert. The
	 * list is changed after the DOM, and any failure is wrapped as Reference.03.
	 */
	public void insertTransformAt(Transform transform, int position) throws ReferenceException {
		Utils.checkArgForNull(transform, "transform");
		Utils.checkArgForCondition("position",
				(position < 0 || position > transforms_.size()));
		int count = transforms_.size();

		try {
			Element transformsElem = DOMUtils.getChildElementByTagNameNS(referenceDOMElem_,
					"http://www.w3.org/2000/09/xmldsig#",
					"Transforms",
					1);

			if (transformsElem == null) {
				// The first transform creates the Transforms container in its required place.
				transformsElem = createAndInsertTransforms();
			}

			if (position < count) {
				// DOM lookups are 1-based: inserting at 0 into two transforms places the new
				// element before Transform child 1.
				Element desiredNext = DOMUtils.getChildElementByTagNameNS(transformsElem,
						"http://www.w3.org/2000/09/xmldsig#",
						"Transform",
						position + 1);
				transformsElem.insertBefore(transform.toElement(referenceDOMElem_.
						getOwnerDocument()),
						desiredNext);
			}
			else {
				transformsElem.appendChild(transform.toElement(referenceDOMElem_.
						getOwnerDocument()));
			}

			transforms_.add(position, transform);
		}
		catch (Exception ex) {
			throw new ReferenceException("Reference.03", ex);
		}
	}

	public String getURI() {
		return (uriAttr_ == null) ? null : uriAttr_.getValue();
	}

	public String getType() {
		return (typeAttr_ == null) ? null : typeAttr_.getValue();
	}

	public int getTransformsNumber() {
		return transforms_.size();
	}

	/**
	 * Returns null rather than an empty array when there are no transforms.
	 */
	public Transform[] getTransforms() {
		if (transforms_.size() == 0) {
			return null;
		}
		Transform[] transForms = new Transform[transforms_.size()];
		for (int i = 0; i < transforms_.size(); i++) {
			transForms[i] = (Transform) transforms_.get(i);
		}
		return transForms;
	}

	public String getId() {
		return (idAttr_ == null) ? null : idAttr_.getValue();
	}

	public DigestAlgorithm getDigestAlgorithm() {
		return digestAlgorithm_;
	}

	protected Element dereferenceSpecialElement(String elementName) throws ReferenceException {
		// A missing URI is thrown before the try, so it surfaces as Reference.05. Failures after
		// this point, including Reference.10 and Reference.11, are wrapped as Reference.09.
		if (uriAttr_ == null) {
			throw new ReferenceException("Reference.05");
		}

		try {

			URI uri = new URI(uriAttr_.getValue());
			Element dereferencedElem = null;

			if (uri.isEmpty()) {
				java.lang.Object[] args = {
					elementName
				};
				throw new ReferenceException("Reference.11");
			}

			// A fragment URI is looked up by Id in this reference's own document. Other URIs are
			// fetched through the external resolver and parsed without validation, and their root
			// element is used.
			if (uri.isReference()) {
				dereferencedElem = referenceDOMElem_.getOwnerDocument()
						.getElementById(uri.getReference());
			}
			else {
				InputStream input = uriResolverParameters_.externalResolver.resolve(uri);
				Document doc = DOMUtils.createDocumentFromXMLInstance(input, uri, DOMUtils.VALIDATION_NO_);
				dereferencedElem = doc.getDocumentElement();
			}

			// The element found must be the named element in the XML Signature namespace.
			if (!DOMUtils.checkExpandedElementName(dereferencedElem,
					"http://www.w3.org/2000/09/xmldsig#", elementName)) {
				java.lang.Object[] args = {
					elementName,
					uriAttr_.getValue()
				};
				throw new ReferenceException("Reference.10", args);
			}
			return dereferencedElem;
		}
		catch (Exception ex) {
			java.lang.Object[] args = {
				elementName,
				uriAttr_.getValue()
			};
			throw new ReferenceException("Reference.09", args, ex);
		}
	}

	/**
	 * Each public dereference method wraps any failure, including the Reference.09 from
	 * dereferenceSpecialElement, in one more Reference.09 that carries the element name and the
	 * URI.
	 */
	public SignatureProperty dereferenceSignatureProperty() throws ReferenceException {
		try {
			Element dereferencedElem = dereferenceSpecialElement("SignatureProperty");
			return new SignatureProperty(dereferencedElem, referenceDOMElem_.getOwnerDocument());
		}
		catch (Exception ex) {
			java.lang.Object[] args = {
				"SignatureProperty",
				(uriAttr_ == null) ? null : uriAttr_.getValue()
			};
			throw new ReferenceException("Reference.09", args, ex);
		}
	}

	public VerifierSignatureProperties dereferenceSignatureProperties() throws ReferenceException {
		try {
			Element dereferencedElem = dereferenceSpecialElement("SignatureProperties");
			return new SignatureProperties(dereferencedElem, referenceDOMElem_.getOwnerDocument());
		}
		catch (Exception ex) {
			java.lang.Object[] args = {
				"SignatureProperties",
				(uriAttr_ == null) ? null : uriAttr_.getValue()
			};
			throw new ReferenceException("Reference.09", args, ex);
		}
	}

	public Object dereferenceObject() throws ReferenceException {
		try {
			Element dereferencedElem = dereferenceSpecialElement("Object");
			return new Object(dereferencedElem, referenceDOMElem_.getOwnerDocument());
		}
		catch (Exception ex) {
			java.lang.Object[] args = {
				"Object",
				(uriAttr_ == null) ? null : uriAttr_.getValue()
			};
			throw new ReferenceException("Reference.09", args, ex);
		}
	}

	public VerifierManifest dereferenceManifest() throws ReferenceException {
		try {
			Element dereferencedElem = dereferenceSpecialElement("Manifest");

			// The nested manifest's base URI is this reference's URI resolved against the current
			// base. For example, base dir/sig.xml and URI m.xml give dir/m.xml, so relative URIs
			// inside the manifest resolve from its own location. The base is set on a new
			// parameters object, so this reference's own baseUri stays unchanged.
			URI manifestUri = URI.absolutizeURI(uriResolverParameters_.baseUri,
					new URI(this.uriAttr_.getValue()));

			UriResolverParameters uriResolverParameters = new UriResolverParameters(
					uriResolverParameters_);
			uriResolverParameters.baseUri = manifestUri;

			// Passing false makes ManifestImpl parse and check the Reference children it finds.
			return new ManifestImpl(dereferencedElem, uriResolverParameters, false);
		}
		catch (Exception ex) {
			java.lang.Object[] args = {
				"Manifest",
				(uriAttr_ == null) ? null : uriAttr_.getValue()
			};
			throw new ReferenceException("Reference.09", args, ex);
		}
	}

	/**
	 * Keeps the child order Transforms, DigestMethod, DigestValue. The new element goes before
	 * DigestMethod, else before DigestValue, else at the end.
	 */
	protected Element createAndInsertTransforms() {
		Element transformsElem = referenceDOMElem_.getOwnerDocument().createElementNS(
				"http://www.w3.org/2000/09/xmldsig#",
				"dsig:Transforms");

		Element desiredNext = DOMUtils.getChildElementByTagNameNS(referenceDOMElem_,
					"http://www.w3.org/2000/09/xmldsig#",
					"DigestMethod",
					1);
		
		if (desiredNext == null) {
			desiredNext = DOMUtils.getChildElementByTagNameNS(referenceDOMElem_,
					"http://www.w3.org/2000/09/xmldsig#",
					"DigestValue",
					1);
		}
		if (desiredNext == null) {
			referenceDOMElem_.appendChild(transformsElem);
		}
		else {
			referenceDOMElem_.insertBefore(transformsElem, desiredNext);
		}

		return transformsElem;
	}

	/**
	 * Base64 output is ASCII, so ISO-8859-1 turns it into text byte for byte. The first call
	 * appends DigestValue at the end; later calls replace the previous element, so only one
	 * remains. ReferenceException passes through unchanged, and other failures become
	 * Reference.07.
	 */
	protected void computeDigest() throws ReferenceException {
		try {
			byte[] digestBytes = calculateDigestValue();
			byte[] digestValueBytes = Utils.base64Encode(digestBytes);
			Element digestValueElem = referenceDOMElem_.getOwnerDocument().createElementNS(
					"http://www.w3.org/2000/09/xmldsig#",
					"dsig:DigestValue");

			Text nodeText = referenceDOMElem_.getOwnerDocument().createTextNode(
					new String(digestValueBytes, IXSILConstants.JAVA_ENCODING_ISO88591_));
			digestValueElem.appendChild(nodeText);

			if (digestValueDOMElem_ != null) {
				referenceDOMElem_.replaceChild(digestValueElem, digestValueDOMElem_);
			}
			else {
				referenceDOMElem_.appendChild(digestValueElem);
			}
			digestValueDOMElem_ = digestValueElem;
		}
		catch (Exception ex) {
			if (ex instanceof ReferenceException) {
				throw (ReferenceException) ex;
			}
			else {
				throw new ReferenceException("Reference.07", ex);
			}
		}
	}

	/**
	 * Builds one Transform per Transform child in document order, each configured from its own
	 * element. The digest algorithm comes from the first DigestMethod child; if that child is
	 * absent, reading its attribute throws and the whole parse fails as Reference.01.
	 */
	protected void verifyingInit(Element elem) throws ReferenceException {
		try {
			this.referenceDOMElem_ = elem;

			idAttr_ = referenceDOMElem_.getAttributeNodeNS(null, "Id");

			uriAttr_ = referenceDOMElem_.getAttributeNodeNS(null, "URI");

			typeAttr_ = referenceDOMElem_.getAttributeNodeNS(null, "Type");

			algorithmFactory_ = AlgorithmFactory.
					createFactory();

			transforms_ = new ArrayList();
			Element transformsElem = DOMUtils.getChildElementByTagNameNS(referenceDOMElem_,
					"http://www.w3.org/2000/09/xmldsig#",
					"Transforms",
					1);

			if (transformsElem != null) {
				Element transformElem = null;

				for (int count = 1;
				(transformElem = DOMUtils.getChildElementByTagNameNS(transformsElem,
						"http://www.w3.org/2000/09/xmldsig#",
						"Transform",
						count)) != null; count++) {
					URI algorURI = new URI(
							transformElem.getAttributeNS(null, "Algorithm"));
					Algorithm transform = algorithmFactory_.createTransform(
							algorURI);
					transform.setParameters(transformElem);
					transforms_.add(transform);
				}
			}

			Element digestMethodElem = DOMUtils.getChildElementByTagNameNS(referenceDOMElem_,
					"http://www.w3.org/2000/09/xmldsig#",
					"DigestMethod",
					1);

			URI digestMethodUri = new URI(digestMethodElem.getAttributeNS(null,
					"Algorithm"));
			digestAlgorithm_ = algorithmFactory_.createDigestAlgorithm(digestMethodUri);

			digestAlgorithm_.setParameters(digestMethodElem);

			digestValueDOMElem_ = DOMUtils.getChildElementByTagNameNS(referenceDOMElem_,
					"http://www.w3.org/2000/09/xmldsig#",
					"DigestValue",
					1);

			explicitData_ = null;
		}
		catch (Exception ex) {
			throw new ReferenceException("Reference.01", ex);
		}
	}

	/**
	 * Starts with no URI, no digest algorithm and no transforms. setURI and setDigestAlgorithm
	 * must be called before computeDigest, or it fails with Reference.05 or Reference.04.
	 */
	protected void signingInit(Element elem) {
		this.referenceDOMElem_ = elem;

		this.digestValueDOMElem_ = null;

		this.idAttr_ = null;

		this.uriAttr_ = null;

		this.typeAttr_ = null;

		this.algorithmFactory_ = null;

		transforms_ = new ArrayList();

		digestAlgorithm_ = null;

		explicitData_ = null;

		addedToContainer_ = false;
	}

	/**
	 * The stored digest is the text of the first child of DigestValue, decoded from base64 and
	 * compared byte for byte. A missing DigestValue ends as Reference.08.
	 */
	public boolean verifyDigest() throws ReferenceException {
		try {
			byte[] newDigestValue = calculateDigestValue();
			byte[] digestValueBeforeVerification =
					Utils.base64Decode(((Text) this.digestValueDOMElem_.getFirstChild()).
					getNodeValue().getBytes(IXSILConstants.JAVA_ENCODING_ISO88591_));

			return Arrays.equals(newDigestValue, digestValueBeforeVerification);
		}
		catch (Exception ex) {
			if (ex instanceof ReferenceException) {
				throw (ReferenceException) ex;
			}
			else {
				throw new ReferenceException("Reference.08", ex);
			}
		}
	}

	protected byte[] calculateDigestValue() throws ReferenceException {
		try {
			// Reference.04 is thrown outside the inner try, so the outer catch passes it through
			// unchanged.
			if (digestAlgorithm_ == null) {
				throw new ReferenceException("Reference.04");
			}
			try {
				java.lang.Object input = explicitData_;

				// directUri is set only for a non-empty, non-fragment URI, made absolute against
				// the base. The transforms receive it as context; for same-document data it is
				// null.
				URI uri = (uriAttr_ != null) ? (new URI(uriAttr_.getValue())) : null;
				URI directUri = (uri == null || uri.isEmpty() || uri.isReference()) ?
						null : URI.absolutizeURI(uriResolverParameters_.baseUri, uri);

				// Explicit data skips URI resolution entirely. Without explicit data a URI is
				// required, and the Reference.05 thrown here is wrapped by the inner catch as
				// Reference.06.
				if (explicitData_ == null) {
					if (uriAttr_ == null) {
						throw new ReferenceException("Reference.05");
					}
					uri = new URI(uriAttr_.getValue());
					if (uri.isEmpty() || uri.isReference()) {
						input = uriResolverParameters_.localResolver.resolve(uri,
								referenceDOMElem_.getOwnerDocument());
					}
					else {
						input = uriResolverParameters_.externalResolver.resolve(
								uri);
					}
				}

				// Each transform receives the previous output, and its runtime type picks the
				// stream or node-list setInput.
				if (explicitData_ == null || !explicitDataType_) {
					Iterator it = transforms_.iterator();

					while (it.hasNext()) {
						Transform transform = (Transform) it.next();
						if (input instanceof InputStream) {
							transform.setInput((InputStream) input, directUri);
						}
						else {
							transform.setInput((NodeList) input, directUri);
						}
						input = transform.transform();
					}
				}

				// Output still in node-list form is canonicalized, so the digest always gets a
				// stream.
				if (input instanceof NodeList) {
					Transform canonTransform = new iaik.ixsil.algorithms.
							TransformImplCanonicalXML();
					canonTransform.setInput((NodeList) input, directUri);

					input = canonTransform.transform();

				}
				digestAlgorithm_.setInput((InputStream) input);
				InputStream digest = digestAlgorithm_.digest();
				return Utils.readFromInputStream(digest);

			}
			catch (Exception ex) {
				throw new ReferenceException("Reference.06", ex);
			}
			finally {

				// Runs on success and failure alike, so explicit data is never reused for a second
				// digest.
				explicitData_ = null;
			}
		}
		catch (Exception ex) {
			if (ex instanceof ReferenceException) {
				throw (ReferenceException) ex;
			}
			else {
				throw new ReferenceException("Reference.06", ex);
			}
		}
	}

	protected ReferenceImpl(Element elem, UriResolverParameters uriResolverParameters,
			boolean signing) throws
			ReferenceException {
		uriResolverParameters_ = uriResolverParameters;
		// The signing flag selects an empty reference for building, or a parse of the given
		// element for verification.
		if (signing) {
			signingInit(elem);
		}
		else {
			verifyingInit(elem);
		}
	}

}
