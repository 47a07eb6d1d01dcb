/*
 * Builds a table that maps the Id value of each xenc EncryptedKey and EncryptedData element in the
 * handler's document to that element. The table is built once, by the constructor. Resolution
 * works only on same-document references, looked up in that table. resolve(String) parses the
 * string and passes the result to resolve(URI).
 */
package com.solrator.toolkit.xencrypt.core;

import com.solrator.toolkit.xencrypt.exceptions.ReferenceResolverException;

import iaik.ixsil.util.URI;

import java.util.Hashtable;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class ReferenceResolver extends ReferenceResolverBase  {
  private Hashtable elementsById = null;

  Element resolve(String uri) throws ReferenceResolverException {
    try {
      return resolve(new URI(uri));
    }
    catch (Exception e) {
      throw new ReferenceResolverException("ReferenceResolver.01", e);
    }
  }

  Element resolve(URI uri) throws ReferenceResolverException {
    try {
      // Only reference URIs are looked up, and an Id not in the table returns null. Any other URI
      // throws ReferenceResolver.02, which the catch below rewraps as ReferenceResolver.01.
      if (uri.isReference()) {
        return (Element) elementsById.get(uri.getReference());
      }
      throw new ReferenceResolverException("ReferenceResolver.02");
    }
    catch (Exception e) {
      throw new ReferenceResolverException("ReferenceResolver.01", e);
    }
  }

  void indexElements(EncryptionHandler handler) {
    elementsById = new Hashtable(5, 0.75f); // 5 items expected to start

    // First add all EncryptedKey elements.
    NodeList encryptedKeys = handler.getDocument().getElementsByTagNameNS("http://www.w3.org/2000/11/temp-xmlenc", "EncryptedKey");
    for (int i = 0; i < encryptedKeys.getLength(); i++) {
      Element encryptedKey = (Element) encryptedKeys.item(i);
      try {
        // An element without an Id gives a null attribute; the NullPointerException is ignored, so
        // that element is not indexed.
        Attr idAttribute = encryptedKey.getAttributeNode("Id");
        elementsById.put(idAttribute.getValue(), encryptedKey);
      }
      catch (Exception ignore) {
      }
    }

    // Then add all EncryptedData elements.
    NodeList encryptedDatas = handler.getDocument().getElementsByTagNameNS("http://www.w3.org/2000/11/temp-xmlenc", "EncryptedData");
    // EncryptedData elements are indexed after the keys, so an EncryptedData that shares an Id
    // with an EncryptedKey replaces it in the table.
    for (int i = 0; i < encryptedDatas.getLength(); i++) {
      Element encryptedData = (Element) encryptedDatas.item(i);
      try {
        Attr idAttribute = encryptedData.getAttributeNode("Id");
        elementsById.put(idAttribute.getValue(), encryptedData);
      }
      catch (Exception ignore) {
      }
    }

  }

  ReferenceResolver(EncryptionHandler handler) {
    indexElements(handler);
  }
}
