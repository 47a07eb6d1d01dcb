package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.security.NoSuchAlgorithmException;
import java.security.Security;

 /**
 * The TokenCredentialRecoverer class recovers a credential whose keys are
 * stored on a hardware token.
 */
public final class TokenCredentialRecoverer extends CredentialReader {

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
    return "TokenCredentialRecoverer";
  } // getType


  /**
  * Recovers a set of credentials onto the token in the given slot.
  *
  * @param oldPassword Password
  * @param newPassword Authorization code
  * @param signatureType Specifies the type of signature
  * @param keySize Specifies the key size in bits
  * @param certificateVersion Specifies the certificate version
  * @param slotId Slot to use on the PKCS#11 device
  * @param connection Connection to PKCS-11 API
  * @param soPin SO Pin of the token
  * @param userPin User Pin of the token
  * @throws UserFatalException Error recovering the credentials
  * @throws NoSuchAlgorithmException signatureType is not supported
  */
  public TokenCredentialRecoverer(SecureStringBuffer oldPassword, AuthorizationCode newPassword, 
        int signatureType, int keySize, int certificateVersion, long slotId, PKCS11LibraryConnection connection, SecureStringBuffer soPin, SecureStringBuffer userPin)
    throws UserFatalException, NoSuchAlgorithmException
  {
                // put the PKCS#11 capable Entrust provider first
                        Security.removeProvider("Entrust");
                        // Before this, the superclass constructor left Entrust at position 1 and
                        // IAIK at 2. After the removal IAIK is at 1; the insert then puts the
                        // PKCS#11 provider at 1 and IAIK at 2. This affects every user of the
                        // JVM's provider list.
                        Security.insertProviderAt(new com.solrator.toolkit.security.provider.EntrustPKCS11(), 1);
                        // Built after the swap, so recovery on the token sees the PKCS#11 capable
                        // provider ahead of IAIK.
                        delegate = new TokenCredentialRecoverer2(oldPassword, newPassword, signatureType, keySize,  certificateVersion, slotId, connection, soPin, userPin);
  } // TokenCredentialRecoverer

  /**
  * Recovers a set of credentials onto the token in the given slot,
  * with the user pin given as a String.
  *
  * @param oldPassword Password
  * @param newPassword Authorization code
  * @param signatureType Specifies the type of signature
  * @param keySize Specifies the key size in bits
  * @param certificateVersion Specifies the certificate version
  * @param slotId Slot to use on the PKCS#11 device
  * @param connection Connection to PKCS-11 API
  * @param soPin SO Pin of the token
  * @param userPin User Pin of the token
  * @throws UserFatalException Error recovering the credentials
  * @throws NoSuchAlgorithmException signatureType is not supported
  */
  public TokenCredentialRecoverer(SecureStringBuffer oldPassword, AuthorizationCode newPassword, 
        int signatureType, int keySize, int certificateVersion, long slotId, PKCS11LibraryConnection connection, SecureStringBuffer soPin, String userPin)
    throws UserFatalException, NoSuchAlgorithmException
  {
                // put the PKCS#11 capable Entrust provider first
                        Security.removeProvider("Entrust");
                        // Repeats the swap; only userPin's type differs. A String PIN stays in
                        // memory as an immutable object, whereas SecureStringBuffer offers wipe().
                        Security.insertProviderAt(new com.solrator.toolkit.security.provider.EntrustPKCS11(), 1);
                        // slotId, the connection and both PINs go unchanged to
                        // TokenCredentialRecoverer2.
                        delegate = new TokenCredentialRecoverer2(oldPassword, newPassword, signatureType, keySize, certificateVersion, slotId, connection, soPin, userPin);
  } // TokenCredentialRecoverer

} // class TokenCredentialRecoverer
