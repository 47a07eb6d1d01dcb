/*
 * Holds ciphertext inline as a Base64 string, taken either from the text of a parsed CipherText1
 * element or from the string EncryptedData.encrypt2 produces. appendTo writes it back as a
 * CipherText1 child, and getBytes returns the decoded bytes for decryption.
 */
package com.solrator.toolkit.xencrypt.core;

import com.solrator.toolkit.xencrypt.exceptions.CipherTextException;

import iaik.ixsil.init.IXSILConstants;
import iaik.utils.Util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class CipherValue extends CipherData {
	private String base64Value = null;
	private static final String CIPHERTEXT1_TAG = "CipherText1";

	void appendTo(Element encryptedData) {
		Document doc = encryptedData.getOwnerDocument();
		Node cipherData = doc.createElementNS("http://www.w3.org/2000/11/temp-xmlenc", "xenc:CipherText1");

		/* we put the cipher data into a child node */
		cipherData.appendChild(doc.createTextNode(base64Value.toString()));

		encryptedData.appendChild(cipherData);
	}

	void setBase64Value(String base64Value) {
		this.base64Value = base64Value;
	}

	int getKind() {
		return CIPHERTEXT_1;
	}

	byte[] getBytes() {
		try {
			// Reverses how encrypt2 builds the string: the Base64 text is turned into ISO-8859-1
			// bytes and decoded. Any failure, including a null value, yields null.
			return Util.Base64Decode(base64Value.getBytes(IXSILConstants.JAVA_ENCODING_ISO88591_));
		} catch (Exception e) {
			return null;
		}
	}

	CipherValue(Element cipherData) throws CipherTextException {
		Node cipherValue;

		this.m_document = cipherData.getOwnerDocument();
		cipherValue = cipherData.getFirstChild();
		// Only the first child is read, and it must be a text node; anything else, such as an
		// empty element or a leading comment, gives CipherText.01.
		if ((cipherValue == null) || (cipherValue.getNodeType() != Node.TEXT_NODE)) {
			throw new CipherTextException("CipherText.01");
		}

		this.base64Value = cipherValue.getNodeValue();
	}

	CipherValue(Document document, String base64Value) {
		this.m_document = document;
		this.base64Value = base64Value;
	}

}
