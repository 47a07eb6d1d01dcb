/*
 * Holds the URI of one xenc:DataReference and writes it out as a DataReference child of a given
 * element. The URI is either read from an existing element's URI attribute or built from an
 * EncryptedData's id.
 */
package com.solrator.toolkit.xencrypt.core;

import com.solrator.toolkit.xencrypt.exceptions.DataReferenceException;

import iaik.ixsil.util.URI;

import org.w3c.dom.Element;

final class DataReference extends KeyReference {
	private Element referenceElement;
	private String uri;
	private static final boolean DEBUG = false;

	void appendTo(Element plainCipherValue) {
		referenceElement = plainCipherValue.getOwnerDocument().createElementNS("http://www.w3.org/2000/11/temp-xmlenc",
				"xenc:DataReference");
		// Set without a namespace, so it is a plain URI attribute, which EncryptedData reads back
		// with getAttribute("URI").
		referenceElement.setAttributeNS(null, "URI", uri);
		plainCipherValue.appendChild(referenceElement);
	}

	void setUri(URI uristr) {
		uri = uristr.toString();
	}

	boolean isReference() throws DataReferenceException {
		URI u = null;

		try {
			// A uri that cannot be parsed raises DataReference.03 with the uri as its argument.
			u = new URI(uri);
		} catch (Exception e) {
			Object args[] = { uri };
			throw new DataReferenceException("DataReference.03", args);
		}

		return u.isReference();
	}

	String getUri() {
		return uri;
	}

	/**
	 * create keyreference from xml element
	 */
	DataReference(Element ref) throws DataReferenceException {
		referenceElement = ref;

		try {
			// A missing attribute makes getAttributeNode return null, and the resulting exception
			// becomes DataReference.02.
			uri = referenceElement.getAttributeNode("URI").getValue();
		} catch (Exception e) {
			throw new DataReferenceException("DataReference.02");
		}
	}

	DataReference(EncryptedData ed) throws DataReferenceException {

		try {
			// This is the same URI construction EncryptedData.setDataId uses when it rejects ids
			// that a DataReference already points to; any failure becomes DataReference.01.
			uri = new URI(null, null, null, null, ed.getDataId()).toString();
		} catch (Exception e) {
			throw new DataReferenceException("DataReference.01");
		}
	}

}
