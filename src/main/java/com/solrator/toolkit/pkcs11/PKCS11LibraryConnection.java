package com.solrator.toolkit.pkcs11;

import com.solrator.toolkit.exceptions.UserFatalException;

import java.util.Hashtable;

/**
 * A connection to a PKCS#11 library. The library is named by the class that carries its calls (a
 * Cryptoki); as a loaded native library, it is loaded once per name and shared by every
 * connection to it.
 */
public class PKCS11LibraryConnection
{
  private static Hashtable libraries = new Hashtable();

  private JNIPKCS11 pkcs11;

  /**
   * @param library the class name of the library
   * @throws UserFatalException the library cannot be loaded
   */
  public PKCS11LibraryConnection(String library) throws UserFatalException
  {
    Cryptoki module;
    synchronized (libraries) {
      module = (Cryptoki) libraries.get(library);
      if (module == null) {
        try {
          module = (Cryptoki) Class.forName(library).getDeclaredConstructor().newInstance();
        }
        catch (Exception e) {
          throw new UserFatalException("Could not load the PKCS#11 library " + library + ": " + e);
        }
        libraries.put(library, module);
      }
    }
    pkcs11 = new JNIPKCS11(module);
  }

  public boolean isConnectionOpen()
  {
    return pkcs11 != null;
  }

  /**
   * Closes the connection; the library stays loaded for other connections.
   */
  public void close()
  {
    pkcs11 = null;
  }

  public JNIPKCS11 getJNIPKCS11()
  {
    return pkcs11;
  }
}
