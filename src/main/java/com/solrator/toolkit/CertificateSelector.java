/*
 * Holds criteria for choosing certificates: a validity date, an algorithm, a list of policy object
 * identifiers and a key-usage bit mask, each with a getter and setter. Only the key-usage setter
 * checks its input.
 */
package com.solrator.toolkit;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;

import java.util.Date;

public class CertificateSelector implements Selector {

  public Set applyTo(Set set) throws NullPointerException, ClassCastException {
    throw new NullPointerException("not implemented");
  }

  private Date validityTime;

  private AlgorithmID algorithm;

  private ObjectID[] policyOids;

  private int keyUsage;

  /**
   * Key-usage flags, one bit each from 1 to 256. Combine them with bitwise OR: DIGITAL_SIGNATURE |
   * KEY_ENCIPHERMENT gives 5.
   */
  public static final int DECIPHER_ONLY = 256;

  public static final int ENCIPHER_ONLY = 128;

  public static final int CRL_SIGN = 64;

  public static final int KEY_CERT_SIGN = 32;

  public static final int KEY_AGREEMENT = 16;

  public static final int DATA_ENCIPHERMENT = 8;

  public static final int KEY_ENCIPHERMENT = 4;

  public static final int NON_REPUDIATION = 2;

  public static final int DIGITAL_SIGNATURE = 1;

  public Date getValidityTime() {
    return validityTime;
  }

  public void setValidityTime(Date validityTime) {
    this.validityTime = validityTime;
  }

  public AlgorithmID getAlgorithm() {
    return algorithm;
  }

  public void setAlgorithm(AlgorithmID algorithm) {
    this.algorithm = algorithm;
  }

  public ObjectID[] getPolicyOids() {
    return policyOids;
  }

  public void setPolicyOids(ObjectID[] policyOids) {
    this.policyOids = policyOids;
  }

  public int getKeyUsage() {
    return keyUsage;
  }

  /**
   * Accepts any combination of the nine flags, 0 through 511. Both 512 and any negative value are
   * rejected, and the old mask is kept.
   */
  public void setKeyUsage(int keyUsage) throws IllegalArgumentException {
    if (keyUsage < 0 || keyUsage >= 512)
      throw new IllegalArgumentException(new StringBuffer("illegal key usage: ").append(keyUsage).toString());
    this.keyUsage = keyUsage;
  }

}
