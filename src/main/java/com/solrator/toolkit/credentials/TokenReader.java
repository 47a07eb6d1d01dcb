package com.solrator.toolkit.credentials;

import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;

import java.security.Security;

/**
 * The TokenReader class lets you read credentials stored on hardware tokens.
 */

public final class TokenReader extends CredentialReader
{

  /**
   * Returns a human readable string naming the class
   */
  public String getType()
  {
    return "TokenReader";
  } // getType

  /**
   * Reads the credentials from the token in the given slot.
   * @param connection An instantiated Instance of the PKCS-11 library.
   * @param slotId The slot ID of the token
   */
  public TokenReader (PKCS11LibraryConnection connection, long slotId)
  {
    // put the PKCS#11 capable Entrust provider first
    Security.removeProvider("Entrust");
    // The superclass constructor put Entrust first. Replacing it leaves the PKCS#11 provider at 1
    // and IAIK at 2.
    Security.insertProviderAt(new com.solrator.toolkit.security.provider.EntrustPKCS11(), 1);

    // Created after the swap; slotId selects the token that is read.
    delegate = new TokenCredentials (connection, slotId);
  } // TokenReader

} // class TokenReader
