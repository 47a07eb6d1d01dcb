/*
 * Private-key interface that redeclares the encoded bytes, algorithm name and format accessors.
 */
package com.solrator.toolkit.security.provider;

interface EncodedPrivateKey extends java.security.PrivateKey {

  public byte[]  getEncoded();

  public String  getAlgorithm();

  public String  getFormat();

}
