/*
 * Marks a private key held on a token as RSA; the connection, session and object handle stay in
 * TokenPrivateKey.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;

public final class TokenRSAPrivateKey extends TokenPrivateKey
{

  public String getAlgorithm()
  {
    return "RSA";
  } // getAlgorithm

  public TokenRSAPrivateKey (PKCS11LibraryConnection connection, long session, long objhandle)
  {
    super (connection, session, objhandle);
  } // TokenRSAPrivateKey


}
