/*
 * Points to ciphertext by URI instead of carrying it. appendTo adds an xenc:CipherText2 element
 * whose URI attribute holds the reference, and getBytes returns null because no bytes are held
 * here.
 */
package com.solrator.toolkit.xencrypt.core;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

final class CipherReference extends CipherData {
	private String uri = null;
	private static final String CIPHERTEXT2_TAG = "CipherText2";

	void appendTo(Element encryptedData) {

		Element cipherData = encryptedData.getOwnerDocument().createElementNS(
				"http://www.w3.org/2000/11/temp-xmlenc", "xenc:CipherText2");
		cipherData.setAttributeNS("http://www.w3.org/2000/11/temp-xmlenc", "URI", uri.toString());
		encryptedData.appendChild(cipherData);
	}

	int getKind() {
		return CIPHERTEXT_2;
	}

	byte[] getBytes() {
		return null;
	}

	CipherReference(Document document, String uri) {
		this.m_document = document;
		this.uri = uri;
	}

}
