package com.solrator.toolkit.xencrypt.core;

import com.solrator.toolkit.xencrypt.exceptions.ReferenceException;
import com.solrator.toolkit.xencrypt.exceptions.XMLERuntimeException;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The xenc:ReferenceList of an EncryptedKey: a DataReference to each EncryptedData whose key it
 * carries. Built while encrypting from the key's data set, or read from an existing element.
 */
final class ReferenceList {
  private EncryptedKey encryptedKey;
  private Vector references = new Vector();

  /**
   * Adds a ReferenceList under parent with a DataReference for each EncryptedData of the key's data
   * set at this time.
   */
  void appendTo(Element parent) {
    references.removeAllElements();
    EncryptedData[] data = encryptedKey.getEncryptedData();
    try {
      for (int i = 0; i < data.length; i++) {
        references.addElement(new DataReference(data[i]));
      }
    }
    catch (ReferenceException e) {
      throw new XMLERuntimeException("XMLERuntime.01");
    }
    Element list = parent.getOwnerDocument().createElementNS("http://www.w3.org/2000/11/temp-xmlenc", "xenc:ReferenceList");
    for (int i = 0; i < references.size(); i++) {
      ((DataReference) references.elementAt(i)).appendTo(list);
    }
    parent.appendChild(list);
  }

  KeyReference[] getReferences() {
    KeyReference[] list = new KeyReference[references.size()];
    references.copyInto(list);
    return list;
  }

  ReferenceList(EncryptedKey encryptedKey) {
    this.encryptedKey = encryptedKey;
  }

  ReferenceList(EncryptedKey encryptedKey, Element element) throws ReferenceException {
    this.encryptedKey = encryptedKey;
    NodeList list = element.getElementsByTagNameNS("http://www.w3.org/2000/11/temp-xmlenc", "DataReference");
    for (int i = 0; i < list.getLength(); i++) {
      references.addElement(new DataReference((Element) list.item(i)));
    }
  }
}
