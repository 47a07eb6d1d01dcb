package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

/**
* A CredentialRecoverer recovers a set of credentials.
*/
public final class CredentialRecoverer extends CredentialReader
{
  /** Classic certificate appropriate for version 4 APIs */
  public static final int PKIX4Version = 4;
  
  /** PKIX certificate, sometimes called version 5 */
  public static final int PKIX5Version = 5;
  
  /** Signature type would be a DSA Signature */
  public static final int DSASignature = 1;
  
  /** Signature type would be an RSA Signature */
  public static final int RSASignature = 0;


  /**
  * Returns a human readable string naming the class
  */
  public String getType()
  {
    return "CredentialRecoverer";
  } // getType


  /**
  * Creates CredentialRecoverer object. The parameter spec is only used for
  * signature type 2 (ECDSA); for any other signature type a key size of 1024 is used.
  * 
  * @param idKey Key used to protect created private keys
  * @param signatureCertificate Authorization code
  * @param signatureType Specifies the type of signature
  * @param spec Specifies how to create any ECDSA keys, not used for other signature types
  * @param certVersion One of PKIX4Version or PKIX5Version defined in this class
  * @throws UserFatalException Error recovering the credentials
  * @throws NoSuchAlgorithmException signatureType is not supported
  */
  public CredentialRecoverer(SecureStringBuffer idKey, AuthorizationCode signatureCertificate, 
    int signatureType, AlgorithmParameterSpec spec, int certVersion)
    throws UserFatalException, NoSuchAlgorithmException
  {
    // 2 is the ECDSA signature type, equal to CredentialCreator.ECDSASignature; this class defines
    // no constant for it. Only that type uses spec.
    if(signatureType == 2)
    {
      delegate = new CredentialRecovererImpl(idKey, signatureCertificate, signatureType, spec, certVersion);
    }
    else
    {
      // Any other type ignores spec and gets a 1024-bit key. For example, DSASignature yields a
      // 1024-bit DSA key; use the keySize constructor for other sizes.
      delegate = new CredentialRecovererImpl(idKey, signatureCertificate, signatureType, 1024, certVersion);
    }
  } // CredentialRecoverer

  /**
  * Creates CredentialRecoverer object with keys of the specified size and type.
  * 
  * @param idKey Key used to protect created private keys
  * @param signatureCertificate Authorization code
  * @param signatureType Specifies the type of signature
  * @param keySize Specifies the keySize (in bits) for new keys
  * @param certVersion One of PKIX4Version or PKIX5Version defined in this class
  * @throws UserFatalException Error recovering the credentials
  * @throws NoSuchAlgorithmException signatureType is not supported
  */
  public CredentialRecoverer(SecureStringBuffer idKey, AuthorizationCode signatureCertificate, 
    int signatureType, int keySize, int certVersion)
    throws UserFatalException, NoSuchAlgorithmException
  {
    // Arguments go through unchanged to CredentialRecovererImpl, which is built after the
    // superclass constructor has reordered the security providers.
    delegate = new CredentialRecovererImpl(idKey, signatureCertificate, signatureType, keySize, certVersion);
  } // CredentialRecoverer

} // class CredentialRecoverer
