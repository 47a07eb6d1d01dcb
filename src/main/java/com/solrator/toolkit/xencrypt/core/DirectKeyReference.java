package com.solrator.toolkit.xencrypt.core;

import iaik.ixsil.util.URI;

import org.w3c.dom.Element;

//
// This class represents a Reference to an EncryptedKey where the EncryptedKey follows
// the KeyInfo element.
final class DirectKeyReference extends KeyReference {
  private String uri;
  private Element element;
  private EncryptedKey encryptedKey = null;

  DirectKeyReference() {
  }

  /**
   * Only the string form of uri is kept, and getUri returns it unchanged.
   */
  void setUri(URI uri) {
    this.uri = uri.toString();
  }

  String getUri() {
    return uri;
  }

  void appendTo(Element parent) {
    // Don't create anything since the relevent EncryptedKey will be appended to
    // the document elsewhere.
    return;
  }

  EncryptedKey getEncryptedKey() {
    return encryptedKey;
  }
}
