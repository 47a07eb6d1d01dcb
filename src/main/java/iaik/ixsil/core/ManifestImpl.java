/*
 * Wraps an XML Signature Manifest element for either building or checking signatures. With signing
 * false, the constructor reads the Reference children in document order and builds one
 * ReferenceImpl per child. With signing true it starts empty, and addReference and removeReference
 * keep three things in step: the references_ list, the element's DOM children and the set of
 * Id-bearing reference elements. While addedToContainer_ is true, setId, addReference and
 * removeReference return without changing anything. computeDigestValues digests every reference in
 * list order.
 */
package iaik.ixsil.core;

import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.ManifestException;
import iaik.ixsil.exceptions.ReferenceException;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

class ManifestImpl implements SignerManifest, VerifierManifest {

	protected UriResolverParameters uriResolverParameters_;

	protected List references_;

	/**
	 * Set false only by the signing constructor here; when true, the mutators leave both the DOM
	 * and the list untouched.
	 */
	protected boolean addedToContainer_;

	/**
	 * Holds the DOM elements of references that carried an Id when they were added. It is created
	 * only in signing mode, so it stays null after the verifying constructor.
	 */
	protected Set referenceElemsWithID_;

	protected Attr idAttr_;

	protected Element manifestDOMElem_;

	protected ManifestImpl(Element elem, UriResolverParameters uriResolverParameters,
			boolean signing) throws
			ManifestException {
		uriResolverParameters_ = uriResolverParameters;
		if (signing) {
			this.manifestDOMElem_ = elem;
			idAttr_ = null;

			references_ = new ArrayList();
			referenceElemsWithID_ = new HashSet();
			addedToContainer_ = false;
		}
		else {
			manifestDOMElem_ = elem;
			idAttr_ = manifestDOMElem_.getAttributeNodeNS(null, "Id");

			references_ = new ArrayList();
			//create reference impl objects
			for (int count = 1;; count++) {
				try {
					Element referenceElem = DOMUtils.getChildElementByTagNameNS(
							manifestDOMElem_,
							"http://www.w3.org/2000/09/xmldsig#",
							"Reference", count);
					if (referenceElem == null) {
						if (count == 1) {
							throw new ManifestException("Manifest.02");
						}
						else {
							break;
						}
					}
					else {
						ReferenceImpl referenceImpl = new ReferenceImpl(referenceElem,
								uriResolverParameters_, false);

						if (referenceImpl.getURI() == null) {
							java.lang.Object[] args = {
								new Integer(count)
							};
							throw new ManifestException("Manifest.01");
						}

						references_.add(referenceImpl);
					}

				}
				catch (Exception ex) {
					throw new ManifestException("Manifest.03", ex);
				}
			}
		}
	}

	/**
	 * Returns a deep copy, so callers cannot change the element this object keeps editing.
	 */
	public Element toElement() {
		return (Element) manifestDOMElem_.cloneNode(true);
	}

	public void setId(String id) {
		if (addedToContainer_) {
			return;
		}

		DOMUtils.setAttribute(manifestDOMElem_, null, "", "Id", id);

		// For a null id, idAttr_ is cleared so getId returns null; otherwise the node is re-read
		// from the element.
		idAttr_ = (id == null) ? null : manifestDOMElem_.getAttributeNodeNS(null, "Id");
	}

	/**
	 * Undoes addReference step by step: it drops the element from the Id set, clears the
	 * reference's flag so it can be added again, detaches its element and removes it from the
	 * list. It returns null, not an exception, when the manifest is locked or the reference is not
	 * held.
	 */
	public SignerReference removeReference(SignerReference signerReference) {
		Utils.checkArgForNull(signerReference, "signerReference");

		ReferenceImpl reference = (ReferenceImpl) signerReference;

		if (addedToContainer_) {
			return null;
		}

		if (!references_.contains(reference)) {
			return null;
		}
		if (reference.getId() != null) {
			referenceElemsWithID_.remove(reference.referenceDOMElem_);
		}

		reference.addedToContainer_ = false;

		manifestDOMElem_.removeChild(reference.referenceDOMElem_);

		references_.remove(reference);
		return reference;
	}

	public VerifierReference[] getVerifierReferences() {
		if (references_.size() == 0) {
			return null;
		}

		VerifierReference[] referencesArray = new VerifierReference[references_.size()];

		for (int i = 0; i < references_.size(); i++) {
			referencesArray[i] = (VerifierReference) references_.get(i);
		}
		return referencesArray;
	}

	/**
	 * toArray yields a zero-length array for an empty list, so this returns an empty array where
	 * getVerifierReferences returns null.
	 */
	public SignerReference[] getSignerReferences() {
		java.lang.Object[] arr = references_.toArray();

		if (arr == null) {
			return null;
		}

		ReferenceImpl[] referencesArray = new ReferenceImpl[arr.length];

		for (int i = 0; i < referencesArray.length; i++) {
			referencesArray[i] = (ReferenceImpl) arr[i];
		}

		return referencesArray;
	}

	public String getId() {
		return (idAttr_ == null) ? null : idAttr_.getValue();

	}

	/**
	 * The new element is created in the manifest's document but not attached; it joins the
	 * manifest only through addReference, after a URI has been set.
	 */
	public SignerReference createReference() {
		try {
			Element referenceElem = manifestDOMElem_.getOwnerDocument().createElementNS(
					"http://www.w3.org/2000/09/xmldsig#",
					"dsig:Reference");
			return new ReferenceImpl(referenceElem, uriResolverParameters_, true);
		}
		catch (ReferenceException ex) {
			throw new IXSILRuntimeException("IXSILRuntime.01", ex);
		}
	}

	public void computeDigestValues() throws ManifestException {
		int count = 0;
		try {
			ReferenceImpl[] references = (ReferenceImpl[]) getSignerReferences();
			// count is left at the failing index, so the message argument is 1-based; a failure on
			// the third reference reports 3.
			for (count = 0; count < references.length; count++) {
				references[count].computeDigest();
			}
		}
		catch (Exception ex) {
			java.lang.Object[] args = {
				new Integer(count + 1)
			};
			throw new ManifestException("Manifest.05", args, ex);
		}
	}

	/**
	 * The checks run in order: manifest locked, reference already in a container, then a missing
	 * URI (Manifest.04). The Id is sampled now, so an Id set later is not tracked. Appending keeps
	 * the DOM order equal to the list order.
	 */
	public SignerReference addReference(SignerReference signerReference) throws ManifestException {
		Utils.checkArgForNull(signerReference, "signerReference");
		ReferenceImpl reference = (ReferenceImpl) signerReference;

		if (addedToContainer_) {
			return null;
		}

		if (reference.addedToContainer_) {
			return null;
		}

		if (reference.getURI() == null) {
			throw new ManifestException("Manifest.04");
		}

		if (reference.getId() != null) {
			referenceElemsWithID_.add(reference.referenceDOMElem_);
		}
		reference.addedToContainer_ = true;

		manifestDOMElem_.appendChild(reference.referenceDOMElem_);

		references_.add(reference);

		return reference;

	}
}
