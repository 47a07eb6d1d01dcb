package com.solrator.toolkit.xencrypt.core;

import iaik.ixsil.util.URI;

import org.w3c.dom.Element;

//
// This class is the base class for a Key Reference - either an EncryptedKeyReference, or a DirectKeyReference.
//
abstract class KeyReference {
  KeyReference() {
  }

  /**
   * Subclasses keep only the string form of the URI, which getUri returns.
   */
  abstract void setUri(URI uri);

  abstract String getUri();

  /**
   * Adds this reference's markup under parent; an implementation may add nothing.
   */
  abstract void appendTo(Element parent);

}
