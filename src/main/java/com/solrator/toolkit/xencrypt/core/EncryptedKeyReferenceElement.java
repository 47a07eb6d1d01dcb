/*
 * Models an xenc:EncryptedKeyReference that points at an EncryptedKey by URI. The URI comes either
 * from an existing element or from an EncryptedKey's second identifier. appendTo writes it back
 * into a DOM tree, and the stored URI string is the only state it needs. The element field is set
 * by the element constructor, or by appendTo when it creates a new element.
 */
package com.solrator.toolkit.xencrypt.core;

import com.solrator.toolkit.xencrypt.exceptions.EncryptedKeyReferenceException;

import iaik.ixsil.util.URI;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

//
// This class represents a Reference to an EncryptedKey element to be used
// in an EncryptedData element.
final class EncryptedKeyReferenceElement extends KeyReference {
  private String[] uriParts = null;
  private String uri;
  private Element element;
  private static final boolean DEBUG = false;

  void setUri(URI uri) {
    this.uri = uri.toString();
  }

  String getUri() {
    return uri;
  }

  void appendTo(Element parent) {
    Document document = parent.getOwnerDocument();
    element = document.createElementNS("http://www.w3.org/2000/11/temp-xmlenc", "xenc:EncryptedKeyReference");
    element.setAttributeNS(null, "URI", uri);
    parent.appendChild(element);
  }

  //
  // This constructor initialises the EncryptedKeyReferenceElement class
  // from an - existing XML element.
  //
  EncryptedKeyReferenceElement(Element encryptedKeyReferenceElement) throws EncryptedKeyReferenceException {
    element = encryptedKeyReferenceElement;
    try {
      // getAttributeNode returns null when there is no URI attribute, so the NullPointerException
      // from getValue is what turns a missing URI into EncryptedKeyReference.01.
      uri = encryptedKeyReferenceElement.getAttributeNode("URI").getValue();
    }
    catch (Exception e) {
      throw new EncryptedKeyReferenceException("EncryptedKeyReference.01", e);
    }
  }

  EncryptedKeyReferenceElement(EncryptedKey encryptedKey) {
    // Only the last URI component is supplied, from the key's second identifier, with every other
    // component null.
    uri = new URI(null, null, null, null, encryptedKey.getIdentifier2()).toString();
  }
}
