/*
 * Holds the PKCS#11 connection, session handle and object handle that locate a private key on a
 * token, without holding the key's bytes; subclasses supply the algorithm name.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.security.provider.PrivateKey;

public class TokenPrivateKey implements PrivateKey
{

  public final String getType()
  {
    return "TokenPrivateKey";
  } // getType

  /**
   * Clears all three references, so the getters then return null and zero and the key can no
   * longer find its token object.
   */
  public final void destroyCriticalData()
  {
    connection = null;
    session = 0;
    objectHandle = 0;
  }

  private PKCS11LibraryConnection connection;
  private long objectHandle;
  private long session;

  public byte[] getEncoded()
  {
    // The key material stays on the token, so asking to export it throws instead of returning
    // bytes.
    throw new RuntimeException ("Caught attempt to access private key material.");
  }

  public String getFormat()
  {
    return null;
  }

  public String getAlgorithm()
  {
    return null;
  }

        public long getObjectHandle()
        {
                return objectHandle;
        }

        public long getSession()
        {
                return session;
        }

        public PKCS11LibraryConnection getPKCS11LibraryConnection()
        {
                return connection;
        }

  public TokenPrivateKey (PKCS11LibraryConnection connection, long session, long objhandle)
  {
    this.connection = connection;
    this.session = session;
    objectHandle = objhandle;
  } // TokenPrivateKey


}
