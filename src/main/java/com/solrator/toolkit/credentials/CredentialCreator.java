package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

/**
* A CredentialCreator creates a new set of credentials.
*/
public final class CredentialCreator extends CredentialReader
{
  /** Classic certificate appropriate for version 4 APIs */
  public static final int PKIX4Version = 4;
  
  /** PKIX certificate, sometimes called version 5 */
  public static final int PKIX5Version = 5;
  
  /** Signature type would be a DSA Signature */
  public static final int DSASignature = 1;
  
  /** Signature type would be an RSA Signature */
  public static final int RSASignature = 0;

  /** Signature type would be an ECDSA Signature */
  public static final int ECDSASignature = 2;


  /**
  * Returns a human readable string naming the class
  */
  public String getType()
  {
    return "CredentialCreator";
  } // getType


  /**
  * Creates CredentialCreator. The parameter spec is only used for ECDSA
  * signatures; for any other signature type a key size of 1024 is used.
  * 
  * @param idKey Key used to protect created private keys
  * @param signatureCertificate Authorization code
  * @param signatureType Specifies the type of signature
  * @param spec Specifies how to create ECDSA keys
  * @param certVersion One of PKIX4Version or PKIX5Version defined in this class
  * @throws UserFatalException Error creating the credentials
  * @throws NoSuchAlgorithmException signatureType is not supported
  */
  public CredentialCreator(SecureStringBuffer idKey, AuthorizationCode signatureCertificate, 
    int signatureType, AlgorithmParameterSpec spec, int certVersion)
    throws UserFatalException, NoSuchAlgorithmException
  {
    // ECDSA keys are described by the parameter spec. Every other signature type ignores spec, so
    // a DSA or RSA request made through this constructor always gets a 1024-bit key.
    if(signatureType == ECDSASignature)
    {
      delegate = new SoftwareCredentialCreator(idKey, signatureCertificate, signatureType, spec, certVersion);
    }
    else
    {
      // Fixed size. For example, RSASignature with any spec, even null, yields a 1024-bit RSA key;
      // use the keySize constructor for another size.
      delegate = new SoftwareCredentialCreator(idKey, signatureCertificate, signatureType, 1024, certVersion);
    }
  } // CredentialCreator

  /**
  * Creates CredentialCreator with keys of the specified size and type.
  * 
  * @param idKey Key used to protect created private keys
  * @param signatureCertificate Authorization code
  * @param signatureType Specifies the type of signature
  * @param keySize Specifies the keySize (in bits) for new keys
  * @param certVersion One of PKIX4Version or PKIX5Version defined in this class
  * @throws UserFatalException Error creating the credentials
  * @throws NoSuchAlgorithmException signatureType is not supported
  */
  public CredentialCreator(SecureStringBuffer idKey, AuthorizationCode signatureCertificate, 
    int signatureType, int keySize, int certVersion)
    throws UserFatalException, NoSuchAlgorithmException
  {
    // Arguments go through unchanged. The only thing that can raise NoSuchAlgorithmException here
    // is the delegate's constructor, which runs after the superclass has reordered the security
    // providers.
    delegate = new SoftwareCredentialCreator(idKey, signatureCertificate, signatureType, keySize, certVersion);
  } // CredentialCreator

} // class CredentialCreator
