/*
 * Sets up and uses the per-section secrets: a protection key with its IV, and a separate tamper
 * key. They are taken either from raw bytes or by hashing a password joined to a section name, and
 * helpers turn section data into a CRC checksum or a MAC hex string. The keys sit in static fields
 * shared by every caller. setProtectionKeysByAlgorithm or deriveSectionKeys must run before the
 * getters return anything but null, and each later call replaces the values for all users.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.util.ByteArray;
import com.solrator.toolkit.util.CRC;
import com.solrator.toolkit.util.ExtendedHasher;
import com.solrator.toolkit.util.MacGenerator;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.IvParameterSpec;

class PasswordTokens {


  protected static iaik.security.cipher.SecretKey m_protectionKey = null; // section confidentiality key
  protected static iaik.security.cipher.SecretKey m_tamperKey = null; // section tamper key
  /**
   * Set only to an IvParameterSpec by the two setup methods below.
   */
  protected static AlgorithmParameterSpec m_protectionParms = null; // contains the iv


  /**
   * Builds one string from all the inputs, runs the CRC over its full length and returns the
   * result as uppercase hex.
   */
  static String sectionChecksum(
    String lowerTSB,
    String tokenType,
    int    e1,
    int    e2,
    String lowerCardConfigData,
    int currentOffset
  ) {

    // Numbers are appended as plain decimal digits with no separator. For example, e1=4, e2=10 and
    // offset 7 add "4107" after the card config data.
    String checksumData =
      lowerTSB+
      tokenType+
      new Integer(e1).toString()+new Integer(e2).toString()+
      lowerCardConfigData+
      new Integer(currentOffset).toString();

    // Integer.toHexString drops leading zeros and renders a negative int as eight two's-complement
    // digits. For example, 255 gives "FF".
    return(
      Integer.toHexString(
        new CRC().calculateCRC(
          checksumData,
          checksumData.length()
        )
      ).toUpperCase()
    );

  }


  // computes the MAC of the section data with the given MAC algorithm
  static String sectionMac(
    String        sectionData,
    String        macAlg,
    iaik.security.cipher.SecretKey macKey
  ) throws UserFatalException {

    ByteArray byteArray=null;

    try {

      byte[] data; // data whose mac is to be computed

      try {
        // Latin-1 maps each char below 256 to one byte, so the MAC input has the same length as
        // the string. If neither spelling of the encoding name is known, the platform default is
        // used instead.
        data=sectionData.getBytes("iso_8859-1");
      }
      catch (UnsupportedEncodingException uee) {
        // fall back to the alternative encoding name, then to the platform default
        try {
          data=sectionData.getBytes("iso8859-1");
        }
        catch (UnsupportedEncodingException uee2) {
          data=sectionData.getBytes();
        }
      }

      // The hex string comes from ByteArray wrapping the raw MAC bytes.
      byteArray=new ByteArray(MacGenerator.generate(macAlg, macKey, data));
    }
    catch (Exception e) {
      // Every failure inside the try, including one from MacGenerator, is reported as a
      // UserFatalException that carries only the original message.
      throw(new UserFatalException("Could not generate section MAC: "+e.getMessage()));
    }

    return(byteArray.toHexString());
  }


  /**
   * Installs caller-supplied bytes directly, with no hashing. Each algorithm name maps to a cipher
   * name used for both keys, and the IV bytes become the protection parameters.
   */
  static void setProtectionKeysByAlgorithm(
    byte[]         encrKeyBytes,
    byte[]         encrIvBytes,
    byte[]         macKeyBytes,
    String         algorithm
  ) throws NoSuchAlgorithmException {

    // A null algorithm fails here with a NullPointerException before any field changes.
    if (algorithm.equals("pbeWithSHA1AndCAST5-CBC")) {

      m_protectionKey =new iaik.security.cipher.SecretKey(encrKeyBytes,"CAST128");
      m_protectionParms=new IvParameterSpec(encrIvBytes);
      m_tamperKey =new iaik.security.cipher.SecretKey(macKeyBytes,"CAST128");

    }
    else if (algorithm.equals("pbeWithSHA1AndDES-CBC")) {

      m_protectionKey =new iaik.security.cipher.SecretKey(encrKeyBytes,"DES");
      m_protectionParms=new IvParameterSpec(encrIvBytes);
      m_tamperKey =new iaik.security.cipher.SecretKey(macKeyBytes,"DES");

    }
    else if (algorithm.equals("pbeWithSHA1AndDES-EDE3-CBC")) {

      m_protectionKey =new iaik.security.cipher.SecretKey(encrKeyBytes,"3DES");
      m_protectionParms=new IvParameterSpec(encrIvBytes);
      m_tamperKey =new iaik.security.cipher.SecretKey(macKeyBytes,"3DES");

    }
    else if (algorithm.equals("pbeWithSHA1AndIDEA-CBC")) {
  
      m_protectionKey =new iaik.security.cipher.SecretKey(encrKeyBytes,"IDEA");
      m_protectionParms=new IvParameterSpec(encrIvBytes);
      m_tamperKey =new iaik.security.cipher.SecretKey(macKeyBytes,"IDEA");

    }
    else {
      // An unknown name leaves all three static fields as they were.
      throw(new NoSuchAlgorithmException("Unknown algorithm: "+algorithm));
    }

  }


  /**
   * Derives the protection key and IV from password+sectionName, then the tamper key from
   * password+sectionName+"MAC". Because the inputs differ, the two keys are computed separately
   * even for the same password and section. Strings are encoded as Latin-1, with the same
   * fallbacks as sectionMac.
   */
  static void deriveSectionKeys(
    SecureStringBuffer password,
    String             sectionName,
    int                keyLength,
    int                iterationCount,
    String             algorithm
  ) throws NoSuchAlgorithmException {

    ExtendedHasher hasher=null;

    hasher=new ExtendedHasher();
    try {
      // The StringBuffer is turned into text by string concatenation before the section name is
      // appended.
      hasher.setInput(
        (password.getStringBuffer()+sectionName).getBytes("iso_8859-1")
      );
    }
    catch (UnsupportedEncodingException e) {
      try {
        hasher.setInput(
          (password.getStringBuffer()+sectionName).getBytes("iso8859-1")
        );

      }
      catch (UnsupportedEncodingException e_unchecked) {
        hasher.setInput( 
          (password.getStringBuffer()+sectionName).getBytes()
        );
      }
    }

    // The algorithm is checked here before any field is assigned, so an unknown name throws and
    // leaves the earlier keys in place.
    if (algorithm.equals("pbeWithSHA1AndCAST5-CBC")) { 

      // Integer division sets the key size. keyLength 128 asks for 16 bytes, and 100 would ask for
      // 12.
      m_protectionKey=new iaik.security.cipher.SecretKey(
        hasher.getOutput(keyLength/8, iterationCount), // keyLength is expressed as 'bits'
        "CAST128" // CAST5 = CAST128
      );
      // The IV is always 8 bytes and is read from the same hasher, after the key.
      m_protectionParms=new IvParameterSpec(
        hasher.getOutput(8,iterationCount)
      );

    }
    else if (algorithm.equals("pbeWithSHA1AndDES-CBC")) { 

      m_protectionKey=new iaik.security.cipher.SecretKey(
        hasher.getOutput(keyLength/8, iterationCount), // keyLength is expressed as 'bits'
        "DES"
      );
      m_protectionParms=new IvParameterSpec(
        hasher.getOutput(8,iterationCount)
      );

    }
    else if (algorithm.equals("pbeWithSHA1AndDES-EDE3-CBC")) { 

      m_protectionKey=new iaik.security.cipher.SecretKey(
        hasher.getOutput(keyLength/8, iterationCount), // keyLength is expressed as 'bits'
        "3DES"
      );
      m_protectionParms=new IvParameterSpec(
        hasher.getOutput(8,iterationCount)
      );

    }
    else if (algorithm.equals("pbeWithSHA1AndIDEA-CBC")) { 

      m_protectionKey=new iaik.security.cipher.SecretKey(
        hasher.getOutput(keyLength/8, iterationCount), // keyLength is expressed as 'bits'
        "IDEA"
      ); 
      m_protectionParms=new IvParameterSpec(
        hasher.getOutput(8,iterationCount)
      );

    }
    else {
      throw(new NoSuchAlgorithmException("Unknown algorithm: "+algorithm));
    }

    // A fresh hasher is needed so the tamper key depends only on the "MAC"-suffixed input and not
    // on the earlier outputs.
    hasher=new ExtendedHasher();
    try {
      hasher.setInput(
        (password.getStringBuffer()+sectionName+"MAC").getBytes("iso_8859-1")
      );
    }
    catch (UnsupportedEncodingException e) {
      try {

        hasher.setInput(
          (password.getStringBuffer()+sectionName+"MAC").getBytes("iso8859-1")
        );

      }
      catch (UnsupportedEncodingException e_unchecked) {
        hasher.setInput(
          (password.getStringBuffer()+sectionName+"MAC").getBytes()
        );

      }
    }

    if (algorithm.equals("pbeWithSHA1AndCAST5-CBC")) { 

      m_tamperKey =new iaik.security.cipher.SecretKey(
        hasher.getOutput(keyLength/8, iterationCount), // keyLength is expressed as 'bits'
        "CAST128" // CAST5 = CAST128
      );

    }
    else if (algorithm.equals("pbeWithSHA1AndDES-CBC")) { 

      m_tamperKey =new iaik.security.cipher.SecretKey(
        hasher.getOutput(keyLength/8, iterationCount), // keyLength is expressed as 'bits'
        "DES"
      );

    }
    else if (algorithm.equals("pbeWithSHA1AndDES-EDE3-CBC")) { 

      m_tamperKey =new iaik.security.cipher.SecretKey(
        hasher.getOutput(keyLength/8, iterationCount), // keyLength is expressed as 'bits'
        "3DES"
      );

    }
    else if (algorithm.equals("pbeWithSHA1AndIDEA-CBC")) { 

      m_tamperKey =new iaik.security.cipher.SecretKey(
        hasher.getOutput(keyLength/8, iterationCount), // keyLength is expressed as 'bits'
        "IDEA"
      );

    }
    else {
      throw(new NoSuchAlgorithmException("Unknown algorithm: "+algorithm));
    }

  }


  /**
   * Unlike sectionMac, this passes the section string, the key, an 8-byte IV and the caller's
   * parameters straight to MacGenerator. It returns the MAC as hex and wraps any failure in
   * UserFatalException.
   */
  static String computeSectionMac(
    String section,
    iaik.security.cipher.SecretKey key,
    AlgorithmParameterSpec params
  ) throws UserFatalException {

    ByteArray mac=new ByteArray();

    // The IV is fixed at 8 zero bytes, whatever params holds.
    byte[] iv = new byte[8];

    for (int i=0; i < iv.length; ++i) {
      iv[i]=0;
    }

    try {
      mac=new ByteArray(MacGenerator.generate(section, key, iv, params));
    }
    catch (Exception e) {
      throw(new UserFatalException("Could not generate Section MAC: "+e.getMessage()));
    }

    return(mac.toHexString());

  }


  /**
   * Returns null until one of the setup methods has run.
   */
  static iaik.security.cipher.SecretKey getProtectionKey() {
    return(m_protectionKey);
  }


  static iaik.security.cipher.SecretKey getTamperKey() {
    return(m_tamperKey);
  }


  static AlgorithmParameterSpec getProtectionParms() {
    return(m_protectionParms);
  }


}
