package iaik.ixsil.core;

import iaik.ixsil.algorithms.CanonicalizationAlgorithm;
import iaik.ixsil.algorithms.SignatureAlgorithm;
import iaik.ixsil.exceptions.DOMUtilsException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.SignatureException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.keyinfo.SignerKeyManager;
import iaik.ixsil.keyinfo.VerifierKeyManager;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.Utils;
import iaik.ixsil.util.XPathUtils;

import com.brabetix.runtime.ClassResolver;
import com.solrator.toolkit.util.TransactionCounter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Class implementing the {@link SignerSignature} and {@link VerifierSignature}
 * interfaces.
 */
class XMLSignatureImpl implements VerifierSignature, SignerSignature {

	/**
	 * The "Id" attribute of the enclosing "dsig:Signature" element is special
	 * in the XML digital signature specification.
	 */
	protected Attr idAttr_;

	/**
	 * The XML representation of the enclosed "dsig:SignedInfo" type.
	 *
	 * <pre>
	 * &lt;complexType name="SignedInfoType&quot;&gt;
	 *   &lt;sequence&gt;
	 *     &lt;element ref="ds:CanonicalizationMethod"/&gt;
	 *     &lt;element ref="ds:SignatureMethod"/&gt;
	 *     &lt;element ref="ds:Reference" maxOccurs="unbounded"/&gt;
	 *   &lt;/sequence&gt;
	 *   &lt;attribute name="Id" type="ID" use="optional"/&gt;
	 * &lt;/complexType&gt;
	 * </pre>
	 */
	protected SignedInfoImpl signedInfo_;

	/**
	 * The XML representation of the enclosed "dsig:SignatureValue" type.
	 *
	 * <pre>
	 * &lt;complexType name="SignatureValueType"&gt;
	 *   &lt;simpleContent&gt;
	 *     &lt;extension base="base64Binary"&gt;
	 *       &lt;attribute name="Id" type="ID" use="optional"/&gt;
	 *     &lt;/extension&gt;
	 *   &lt;/simpleContent&gt;
	 * &lt;/complexType&gt;
	 * </pre>
	 */
	protected Element signatureValueDOMElem_;

	/**
	 * The XML representation of the enclosed "dsig:KeyInfo" type.
	 *
	 * <pre>
	 * &lt;complexType name="KeyInfoType&quot;&gt;
	 *   &lt;choice maxOccurs="unbounded"&gt;
	 *     &lt;element ref="ds:KeyName"/&gt;
	 *     &lt;element ref="ds:KeyValue"/&gt;
	 *     &lt;element ref="ds:RetrievalMethod"/&gt;
	 *     &lt;element ref="ds:X509Data"/&gt;
	 *     &lt;element ref="ds:PGPData"/&gt;
	 *     &lt;element ref="ds:SPKIData"/&gt;
	 *     &lt;element ref="ds:MgmtData"/&gt;
	 *     &lt;any namespace="##other" processContents="lax"/&gt;
	 *   &lt;/choice&gt;
	 *   &lt;attribute name="Id" type="ID" use="optional"/&gt;
	 * &lt;/complexType&gt;
	 * </pre>
	 */
	protected Element keyInfoDOMElem_;

	/**
	 * The <code>List</code> of contained "dsig:Object" elements represented by
	 * {@link Object} instances.
	 *
	 * <pre>
	 * &lt;complexType&gt; name="ObjectType&quot;&gt;
	 *   &lt;sequence minOccurs="0" maxOccurs="unbounded"&gt;
	 *     &lt;any namespace="##any" processContents="lax"/&gt;
	 *   &lt;/sequence&gt;
	 *   &lt;attribute name="Id" type="ID" use="optional"/&gt;
	 *   &lt;attribute name="MimeType" type="string" use="optional"/&gt;
	 *   &lt;attribute name="Encoding" type="URI" use="optional"/&gt;
	 * &lt;/complexType&gt;
	 * </pre>
	 */
	protected List objects_;

	/**
	 * The enclosing "dsig:Signature" element.
	 */
	protected Element signatureDOMElem_;

	/**
	 * The key manager supplying the verifier key.
	 */
	protected VerifierKeyManager verifierKeyManager_;

	/**
	 * Setter for the "Id" attribute of the enclosing "dsig:Signature" element.
	 *
	 * @param id
	 *            the new value
	 */
	public void setId(String id) {
		String oldId = getId();
		DOMUtils.setAttribute(signatureDOMElem_, null, "", "Id", id);
		try {
			if (oldId != null) {
				DOMUtils.unregisterID(signatureDOMElem_.getOwnerDocument(),
						oldId);
			}
			if (id != null) {
				DOMUtils.registerID(signatureDOMElem_.getOwnerDocument(),
						signatureDOMElem_, id);
			}
		} catch (DOMUtilsException ex) {
			// DOM registration errors surface unchecked because setId declares no checked
			// exception.
			throw new IXSILRuntimeException("IXSILRuntime.01", ex);
		}
		// The attribute node is re-read after the write so getId reflects the new value. A null id
		// leaves it null.
		idAttr_ = (id == null ? null : signatureDOMElem_.getAttributeNodeNS(
				null, "Id"));
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see iaik.ixsil.core.VerifierSignature#getId()
	 */
	public String getId() {
		return (idAttr_ == null ? null : idAttr_.getValue());
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see iaik.ixsil.core.SignerSignature#getSignerSignedInfo()
	 */
	public SignerSignedInfo getSignerSignedInfo() {
		return (SignerSignedInfo) signedInfo_;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see iaik.ixsil.core.VerifierSignature#getVerifierSignedInfo()
	 */
	public VerifierSignedInfo getVerifierSignedInfo() {
		return signedInfo_;
	}

	/**
	 * Initialization of this object in verifying mode.
	 *
	 * @param signatureDOMElem
	 *            the corresponding "dsig:Signature" element.
	 * @param ctx
	 *            the context object containing potentially used basic factories
	 *            and builders
	 * @throws SignatureException
	 *             parsing exceptions
	 */
	protected void verifyingInit(Element signatureDOMElem,
			SignatureContext ctx) throws SignatureException {

		try {
			signatureDOMElem_ = signatureDOMElem;
			// The attribute node itself is kept, so getId always reads its current value. It is
			// null when the element has no unqualified Id attribute.
			idAttr_ = signatureDOMElem_.getAttributeNodeNS(null, "Id");
			Element signedInfoDOMElem = DOMUtils
					.getChildElementByTagNameNS(signatureDOMElem_,
							"http://www.w3.org/2000/09/xmldsig#", "SignedInfo", 1);
			if (signedInfoDOMElem == null) {
				throw new SignatureException("Signature.01");
			}
			// false selects verifying mode for the SignedInfo wrapper, matching the constructor's
			// flag.
			signedInfo_ = new SignedInfoImpl(signedInfoDOMElem, ctx, false);

			signatureValueDOMElem_ = DOMUtils.getChildElementByTagNameNS(
					signatureDOMElem_, "http://www.w3.org/2000/09/xmldsig#",
					"SignatureValue", 1);
			if (signatureValueDOMElem_ == null) {
				throw new SignatureException("Signature.02");
			}

			int cnt = 1;
			Element objectDOMElem = null;
			// Object children are fetched by 1-based position until the first lookup returns null.
			// objects_ stays null when there is no Object element, so getObjects then returns
			// null.
			do {
				objectDOMElem = DOMUtils.getChildElementByTagNameNS(
						signatureDOMElem_, "http://www.w3.org/2000/09/xmldsig#",
						"Object", cnt);
				if (objectDOMElem != null) {
					if (objects_ == null) {
						objects_ = new ArrayList();
					}
					objects_.add(new Object(objectDOMElem, signatureDOMElem_
							.getOwnerDocument()));
				}
				cnt++;
			} while (objectDOMElem != null);
		} catch (Exception ex) {
			// SignatureExceptions pass through unchanged so the specific codes Signature.01 and
			// Signature.02 survive. Any other failure is wrapped as Signature.03.
			if (ex instanceof SignatureException) {
				throw (SignatureException) ex;
			} else {
				throw new SignatureException("Signature.03", ex);
			}
		}
	}

	/**
	 * Initialization of this object in signing mode.
	 *
	 * @param signatureDOMElem
	 *            the corresponding "dsig:Signature" element.
	 * @param ctx
	 *            the context object containing potentially used basic factories
	 *            and builders
	 * @throws SignatureException
	 *             parsing exceptions
	 */
	protected void signingInit(Element signatureDOMElem, SignatureContext ctx)
			throws SignatureException {
		try {
			signatureDOMElem_ = signatureDOMElem;
			idAttr_ = null;

			/*
			 * Only the "dsig:SignedInfo" element is created here. The
			 * "dsig:SignatureValue" element is created when signing.
			 */
			Element signedInfoDOMElem = signatureDOMElem.getOwnerDocument()
					.createElementNS("http://www.w3.org/2000/09/xmldsig#",
							"dsig:SignedInfo");
			// SignedInfo is appended first so that every later child (SignatureValue, KeyInfo,
			// Object) follows it.
			signatureDOMElem.appendChild(signedInfoDOMElem);

			// passwords tokens object "signedInfo" with appropriate content
			// fields
			signedInfo_ = new SignedInfoImpl(signedInfoDOMElem, ctx, true);

			// With no SignatureValue yet, sign() creates one without removing anything. The Object
			// list starts empty until addObject is called.
			signatureValueDOMElem_ = null;
			objects_ = null;

		} catch (Exception ex) {
			throw new SignatureException("Signature.04", ex);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see iaik.ixsil.core.SignerSignature#createObject(iaik.ixsil.core.SignerSignatureProperties)
	 */
	public Object createObject(SignerSignatureProperties signatureProperties) {
		// The object is created in the signature's owner document but not attached. addObject must
		// be called to insert it.
		Utils.checkArgForNull(signatureProperties, "signatureProperties");
		return new Object(signatureDOMElem_.getOwnerDocument(),
				(SignatureProperties) signatureProperties);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see iaik.ixsil.core.SignerSignature#createObject(iaik.ixsil.core.SignerManifest)
	 */
	public Object createObject(SignerManifest manifest) {
		Utils.checkArgForNull(manifest, "manifest");
		return new Object(signatureDOMElem_.getOwnerDocument(),
				(ManifestImpl) manifest);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see iaik.ixsil.core.SignerSignature#createObject(org.w3c.dom.Element)
	 */
	public Object createObject(Element content) {
		Utils.checkArgForNull(content, "content");
		return new Object(signatureDOMElem_.getOwnerDocument(), content);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see iaik.ixsil.core.SignerSignature#createObject(org.w3c.dom.DocumentFragment)
	 */
	public Object createObject(DocumentFragment content) {
		Utils.checkArgForNull(content, "content");
		return new Object(signatureDOMElem_.getOwnerDocument(), content);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see iaik.ixsil.core.SignerSignature#createObject(java.lang.String)
	 */
	public Object createObject(String content) {
		Utils.checkArgForNull(content, "content");
		return new Object(signatureDOMElem_.getOwnerDocument(), content);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see iaik.ixsil.core.SignerSignature#setKeyManager(iaik.ixsil.keyinfo.SignerKeyManager)
	 */
	public void setKeyManager(SignerKeyManager sk) throws SignatureException {

		try {
			Element newKeyInfoDOMElem = null;
			// A null key manager leaves newKeyInfoDOMElem null, which removes any existing KeyInfo
			// in the else branch below.
			if (sk != null) {
				newKeyInfoDOMElem = sk.getKeyInfo();
			}
			if (keyInfoDOMElem_ == null) {
				if (newKeyInfoDOMElem != null) {
					if (sk.getId() != null) {
						DOMUtils.registerID(signatureDOMElem_
								.getOwnerDocument(), newKeyInfoDOMElem, sk
								.getId());
					}
					// KeyInfo goes before the first Object, or last when there is none. sign()
					// later places SignatureValue in front of KeyInfo.
					Element beforeElem = DOMUtils
							.getChildElementByTagNameNS(signatureDOMElem_,
									"http://www.w3.org/2000/09/xmldsig#", "Object",
									1);
					if (beforeElem == null) {
						signatureDOMElem_.appendChild(newKeyInfoDOMElem);
					} else {
						signatureDOMElem_.insertBefore(newKeyInfoDOMElem,
								beforeElem);
					}
				}
			} else {
				// getAttributeNS yields an empty string, not null, for a missing attribute, hence
				// the comparison with "".
				String oldId = keyInfoDOMElem_.getAttributeNS(null, "Id");
				if (!"".equals(oldId)) {
					DOMUtils.unregisterID(
							signatureDOMElem_.getOwnerDocument(), oldId);
				}
				if (newKeyInfoDOMElem != null) {
					if (sk.getId() != null) {
						DOMUtils.registerID(signatureDOMElem_
								.getOwnerDocument(), newKeyInfoDOMElem, sk
								.getId());
					}
					signatureDOMElem_.replaceChild(newKeyInfoDOMElem,
							keyInfoDOMElem_);
				} else
					signatureDOMElem_.removeChild(keyInfoDOMElem_);
			}
			keyInfoDOMElem_ = newKeyInfoDOMElem;
		} catch (Exception ex) {
			throw new SignatureException("Signature.13", ex);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see iaik.ixsil.core.SignerSignature#addObject(iaik.ixsil.core.Object)
	 */
	public Object addObject(Object obj) {

		Utils.checkArgForNull(obj, "object");
		// Adding an object that is already added is a no-op returning null. removeObject mirrors
		// this through the same flag.
		if (obj.addedToSignature_) {
			return null;
		}
		obj.addedToSignature_ = true;

		// The IDs of nested elements and of the container are registered with the owner document,
		// so references by Id can resolve to them.
		try {
			if (obj.containedElemsWithID_ != null) {
				Iterator elemsIter = obj.containedElemsWithID_.iterator();
				while (elemsIter.hasNext()) {
					Element nextElem = (Element) elemsIter.next();
					String id = nextElem.getAttributeNS(null, "Id");
					DOMUtils.registerID(
							signatureDOMElem_.getOwnerDocument(), nextElem,
							id);
				}
			}
			if (obj.id_ != null) {
				DOMUtils.registerID(signatureDOMElem_.getOwnerDocument(),
						obj.containerDOMElem_, obj.id_);
			}
		} catch (DOMUtilsException ex) {
			throw new IXSILRuntimeException("IXSILRuntime.01", ex);
		}

		// append object to the list of contained objects
		if (objects_ == null) {
			objects_ = new ArrayList();
		}
		objects_.add(obj);

		// The container is always appended as the last child, after SignedInfo, SignatureValue and
		// KeyInfo.
		signatureDOMElem_.appendChild(obj.containerDOMElem_);

		return obj;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see iaik.ixsil.core.SignerSignature#removeObject(iaik.ixsil.core.Object)
	 */
	public Object removeObject(Object obj) {

		Utils.checkArgForNull(obj, "object");
		if (!obj.addedToSignature_) {
			return null;
		}
		obj.addedToSignature_ = false;

		try {
			if (obj.containedElemsWithID_ != null) {
				Iterator elemsIter = obj.containedElemsWithID_.iterator();
				while (elemsIter.hasNext()) {
					Element nextElem = (Element) elemsIter.next();
					String id = nextElem.getAttributeNS(null, "Id");
					DOMUtils.unregisterID(signatureDOMElem_.getOwnerDocument(),
							id);
				}
			}
			if (obj.id_ != null) {
				DOMUtils.unregisterID(signatureDOMElem_.getOwnerDocument(),
						obj.id_);
			}
		} catch (DOMUtilsException ex) {
			throw new IXSILRuntimeException("IXSILRuntime.01", ex);
		}

		// remove object from the list of contained objects
		objects_.remove(obj);

		signatureDOMElem_.removeChild(obj.containerDOMElem_);

		return obj;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see iaik.ixsil.core.VerifierSignature#getObjects()
	 */
	public Object[] getObjects() {
		// This returns null rather than an empty array when there are no objects.
		Object[] currentObjects = null;
		if (objects_ != null) {
			if (objects_.size() != 0) {
				currentObjects = new Object[objects_.size()];
				for (int i = 0; i < objects_.size(); i++) {
					currentObjects[i] = (Object) objects_.get(i);
				}
			}
		}

		return currentObjects;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see iaik.ixsil.core.VerifierSignature#getKeyManager()
	 */
	public VerifierKeyManager getKeyManager() throws SignatureException {

		// The manager is created lazily and only once, from the first KeyInfo child, using the
		// class named by the init property "VerifierKeyManager.ImplementingClass". It stays null
		// when there is no KeyInfo. A manager supplied through setKeyManager is never replaced.
		if (verifierKeyManager_ == null) {
			try {
				Element keyInfoDOMElem = DOMUtils
						.getChildElementByTagNameNS(signatureDOMElem_,
								"http://www.w3.org/2000/09/xmldsig#",
								"KeyInfo", 1);
				if (keyInfoDOMElem != null) {
					verifierKeyManager_ = (VerifierKeyManager) ClassResolver
							.loadClass(IXSILInit.getInitProperty(
									"VerifierKeyManager.ImplementingClass")).newInstance();
					verifierKeyManager_.setKeyInfo(keyInfoDOMElem);

				}
			} catch (Exception ex) {
				throw new SignatureException("Signature.12", ex);
			}
		}
		return verifierKeyManager_;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see iaik.ixsil.core.VerifierSignature#setKeyManager(iaik.ixsil.keyinfo.VerifierKeyManager)
	 */
	public void setKeyManager(VerifierKeyManager vk) {
		verifierKeyManager_ = vk;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see iaik.ixsil.core.VerifierSignature#verify()
	 */
	public void verify() throws SignatureException {

		try {
			ReferenceImpl[] references = (ReferenceImpl[]) signedInfo_
					.getSignerReferences();

			/*
			 * check the references by verifying the digest value of each one
			 */
			for (int i = 0; i < references.length; i++) {
				// Every reference digest is checked before the SignedInfo signature. The first
				// mismatch aborts with its 1-based position, so the third reference yields
				// argument 3.
				if (!(references[i].verifyDigest())) {
					// java.lang.Object is spelled out because Object in this package names the
					// "dsig:Object" wrapper class used throughout this file.
					java.lang.Object[] args = { new Integer(i + 1) };
					throw new SignatureException("Signature.09", args);
				}
			}

			// This selects every element, attribute and namespace node in SignedInfo's subtree,
			// SignedInfo itself included, so the canonicalizer receives the whole subtree as its
			// node-set input.
			NodeList nodes = XPathUtils.selectNodeSet(signedInfo_.signedInfoDOMElem_,
					"(.//. | .//@* | .//namespace::*)", signedInfo_.signedInfoDOMElem_,
					null, null);

			// canonicalize "SignedInfo" into c14n byte stream
			CanonicalizationAlgorithm c14nAlgor = signedInfo_
					.getCanonicalizationAlgorithm();
			c14nAlgor.setInput(nodes);
			InputStream c14nStream = c14nAlgor.canonicalize();

			// decode the signature
			byte[] decodedSignature = Utils.base64Decode(signatureValueDOMElem_
					.getFirstChild().getNodeValue().getBytes(
							IXSILConstants.JAVA_ENCODING_ISO88591_));

			// get signature algorithm object
			SignatureAlgorithm sigAlgor = signedInfo_
					.getSignatureAlgorithm();

			// set verifier key if necessary
			if (sigAlgor.verifierKeyUnknown()) {
				if (verifierKeyManager_ == null) {
					Element keyInfoDOMElem = DOMUtils
							.getChildElementByTagNameNS(signatureDOMElem_,
									"http://www.w3.org/2000/09/xmldsig#",
									"KeyInfo", 1);
					if (keyInfoDOMElem == null) {
						throw new SignatureException("Signature.05");
					}
					verifierKeyManager_ = (VerifierKeyManager) ClassResolver
							.loadClass(IXSILInit.getInitProperty(
									"VerifierKeyManager.ImplementingClass")).newInstance();
					verifierKeyManager_.setKeyInfo(keyInfoDOMElem);

				}
				sigAlgor.setVerifierKey(verifierKeyManager_.getVerifierKey());
			}

			sigAlgor.setInput(c14nStream);

			ByteArrayInputStream bis = new ByteArrayInputStream(
					decodedSignature);
			boolean verified = sigAlgor.verify(bis);

			if (!verified)
				throw new SignatureException("Signature.10");

			XMLCounter.getInstance().trigger(TransactionCounter.XML_VERIFICATION);

		} catch (Exception ex) {
			// SignatureExceptions, including the digest and verification failures above, pass
			// through unchanged. Anything else becomes Signature.08.
			if (ex instanceof SignatureException) {
				throw (SignatureException) ex;
			} else {
				throw new SignatureException("Signature.08", ex);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see iaik.ixsil.core.SignerSignature#sign()
	 */
	public void sign() throws SignatureException {

		try {

			// Digests must be computed and written into the References before SignedInfo is
			// canonicalized, because the digest values are part of the bytes that get signed.
			ReferenceImpl[] references = (ReferenceImpl[]) signedInfo_
					.getSignerReferences();

			// compute and write into DOM-tree the digests for the references
			for (int i = 0; i < references.length; i++) {
				try {
					references[i].computeDigest();
				} catch (Exception ex) {
					// A digest failure is reported with the 1-based index of the failing
					// reference.
					java.lang.Object[] args = { new Integer(i + 1) };
					throw new SignatureException("Signature.13", args, ex);
				}
			}

			NodeList nodes = XPathUtils.selectNodeSet(signedInfo_.signedInfoDOMElem_,
					"(.//. | .//@* | .//namespace::*)", signedInfo_.signedInfoDOMElem_,
					null, null);

			// canonicalize "SignedInfo" into c14n byte stream
			CanonicalizationAlgorithm c14nAlgor = signedInfo_
					.getCanonicalizationAlgorithm();
			if (c14nAlgor == null) {
				throw new SignatureException("Signature.11");
			}
			c14nAlgor.setInput(nodes);
			InputStream c14nStream = c14nAlgor.canonicalize();

			// compute signature by creating a sign-stream and reading from it
			SignatureAlgorithm sigAlgor = signedInfo_
					.getSignatureAlgorithm();
			if (sigAlgor == null) {
				throw new SignatureException("Signature.06");
			}

			sigAlgor.setInput(c14nStream);
			// The whole signature stream is read into memory and then base64-encoded for the text
			// node.
			InputStream binarySignature = sigAlgor.sign();
			byte[] mainSignature = Utils.readFromInputStream(binarySignature);
			// reencode the signature
			byte[] encodedSignature = Utils.base64Encode(mainSignature);

			// create "SignatureValue" element
			if (signatureValueDOMElem_ != null) {
				signatureDOMElem_.removeChild(signatureValueDOMElem_);
			}
			signatureValueDOMElem_ = signatureDOMElem_.getOwnerDocument()
					.createElementNS("http://www.w3.org/2000/09/xmldsig#",
							"dsig:SignatureValue");
			Text signatureTextNode = signatureDOMElem_.getOwnerDocument()
					.createTextNode(
							new String(encodedSignature,
									IXSILConstants.JAVA_ENCODING_ISO88591_));
			signatureValueDOMElem_.appendChild(signatureTextNode);

			/*
			 * insert the signature value element before the key info element,
			 * else before the first contained object, else as last child
			 */
			Element beforeElem = DOMUtils
					.getChildElementByTagNameNS(signatureDOMElem_,
							"http://www.w3.org/2000/09/xmldsig#",
							"KeyInfo", 1);
			if (beforeElem == null) {
				beforeElem = DOMUtils
						.getChildElementByTagNameNS(signatureDOMElem_,
								"http://www.w3.org/2000/09/xmldsig#",
								"Object", 1);
			}
			if (beforeElem == null) {
				signatureDOMElem_.appendChild(signatureValueDOMElem_);
			} else {
				signatureDOMElem_.insertBefore(signatureValueDOMElem_,
						beforeElem);
			}

			XMLCounter.getInstance()
					.trigger(TransactionCounter.XML_SIGNING);

		} catch (Exception ex) {
			// SignatureExceptions pass through unchanged. Other failures are wrapped as
			// Signature.07.
			if (ex instanceof SignatureException) {
				throw (SignatureException) ex;
			} else {
				throw new SignatureException("Signature.07", ex);
			}
		}
	}

	/**
	 * Creates the signature in signing or verifying mode.
	 *
	 * @param signatureDOMElem
	 *            the corresponding "dsig:Signature" element.
	 * @param ctx
	 *            the context object containing potentially used basic factories
	 *            and builders
	 * @param signing
	 *            <code>true</code> for signing mode, <code>false</code> for
	 *            verifying mode
	 * @throws SignatureException
	 *             initialization exceptions
	 */
	protected XMLSignatureImpl(Element signatureDOMElem, SignatureContext ctx,
			boolean signing) throws SignatureException {
		// The flag decides whether an existing element is parsed (verifying) or a new SignedInfo
		// is built inside it (signing).
		if (signing) {
			signingInit(signatureDOMElem, ctx);
		} else {
			verifyingInit(signatureDOMElem, ctx);
		}
	}

}
