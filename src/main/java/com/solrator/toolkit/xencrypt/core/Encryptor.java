package com.solrator.toolkit.xencrypt.core;

import com.solrator.toolkit.Trustmanager;
import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.xencrypt.algorithms.EncryptionAlgorithmFactory;
import com.solrator.toolkit.xencrypt.exceptions.EncryptedDataException;

import iaik.x509.X509Certificate;

import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Encrypts elements of an XML document for recipients. Each call of encrypt makes a data set: one
 * new symmetric key, wrapped for each recipient in an xenc:EncryptedKey (with a ReferenceList of
 * the data it opens), and an xenc:EncryptedData in place of each element or of its content. With
 * one element the keys go inside its EncryptedData; with several they go at the end of the
 * document element and each EncryptedData refers to them from its KeyInfo. Recipients'
 * certificates must be trusted by the user's trust manager.
 */
public class Encryptor extends EncryptionHandler {
  private Trustmanager trustmanager;
  private boolean validated;
  private Hashtable elementMap = new Hashtable();
  private String symmetricAlgorithm = EncryptionAlgorithmFactory.TRIPLEDES_CBC;
  private String encryptedKeyAlgorithm = EncryptionAlgorithmFactory.RSA_1_5;

  /**
   * @param document a DOM document of the xerces parser (the Ids of the new elements go into its
   *          ID table)
   * @param validated whether the document was parsed with validation, so that its own ID
   *          attributes are in that table; otherwise new Ids are checked against its EncryptedKey
   *          and EncryptedData elements
   */
  public Encryptor(User user, Document document, boolean validated) throws UserNotLoggedInException {
    super(document);
    this.trustmanager = new Trustmanager(user);
    this.validated = validated;
  }

  /**
   * The XML Encryption URI of the block cipher for the data (default triple-DES in CBC mode).
   */
  public void setSymmetricAlgorithm(String uri) {
    symmetricAlgorithm = uri;
  }

  /**
   * The XML Encryption URI of the key transport for the recipients (default RSA PKCS#1 v1.5).
   */
  public void setEncryptedKeyAlgorithm(String uri) {
    encryptedKeyAlgorithm = uri;
  }

  /**
   * Encrypts the elements, or with contentOnly their content, under one new key for the
   * recipients, and puts the encrypted forms in their place.
   */
  public void encrypt(Element[] elements, boolean contentOnly, X509Certificate[] recipients)
      throws EncryptedDataException {
    EncryptedDataSet dataSet = new EncryptedDataSet(this);
    for (int i = 0; i < recipients.length; i++) {
      dataSet.addRecipient(recipients[i]);
    }
    for (int i = 0; i < elements.length; i++) {
      dataSet.addEncryptedDataElement(elements[i]);
      ((EncryptedData) getEncryptedDataTable().get(elements[i])).setContentType(contentOnly);
    }
    dataSet.decrypt();
  }

  Trustmanager getTrustmanager() {
    return trustmanager;
  }

  boolean isValidated() {
    return validated;
  }

  Hashtable getElementMap() {
    return elementMap;
  }

  String getSymmetricAlgorithm() {
    return symmetricAlgorithm;
  }

  String getEncryptedKeyAlgorithm() {
    return encryptedKeyAlgorithm;
  }

  String getEncryptedDataBaseID() {
    return "ED";
  }

  String getEncryptedKeyBaseID() {
    return "EK";
  }
}
