/*
 * Base for ciphertext holders, which write themselves into an EncryptedData element, report a kind
 * code and supply raw bytes.
 */
package com.solrator.toolkit.xencrypt.core;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

abstract class CipherData {
	protected Document m_document = null;
	protected static final int CIPHERTEXT = 0;
	protected static final int CIPHERTEXT_1 = 1;
	protected static final int CIPHERTEXT_2 = 2;
	abstract void appendTo(Element encryptedData);
	abstract int getKind();
	abstract byte[] getBytes();
}
