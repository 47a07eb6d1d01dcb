package com.solrator.toolkit.xencrypt.core;

import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;

/**
 * What Encryptor and Decryptor share: the document they work on, its data sets, the
 * EncryptedData objects by element, and a resolver for the Ids of its EncryptedKey and
 * EncryptedData elements (indexed when the handler is made).
 */
abstract class EncryptionHandler {
  private Document document;
  private Vector dataSets = new Vector();
  private Hashtable encryptedDataTable = new Hashtable();
  private ReferenceResolver resolver;

  EncryptionHandler(Document document) {
    this.document = document;
    resolver = new ReferenceResolver(this);
  }

  Document getDocument() {
    return document;
  }

  Vector getDataSets() {
    return dataSets;
  }

  Hashtable getEncryptedDataTable() {
    return encryptedDataTable;
  }

  ReferenceResolver getReferenceResolver() {
    return resolver;
  }
}
