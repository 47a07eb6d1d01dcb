/*
 * Marks a private key held on a token as DSA; the connection, session and object handle stay in
 * TokenPrivateKey.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;

public final class TokenDSAPrivateKey extends TokenPrivateKey
{

  public String getAlgorithm()
  {
    return "DSA";
  } // getAlgorithm

  public TokenDSAPrivateKey (PKCS11LibraryConnection connection, long session, long objhandle)
  {
    super (connection, session, objhandle);
  } // TokenDSAPrivateKey


}
