package com.solrator.toolkit.credentials;

import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;

public class TokenLogoutListener implements LogoutListener
{

  long sessionHandle;
  PKCS11LibraryConnection connection;
  boolean skipLogout = false;


  public void logout ()
  {
    // Outside the try, so a failure getting the JNI interface, such as a null connection,
    // propagates to the caller.
    JNIPKCS11 pkcs11 = connection.getJNIPKCS11();
    try {
    // log out while the session is still open, then close the session;
    // errors are ignored

    if (!skipLogout)      
      try { pkcs11.logout (sessionHandle); } catch (Exception e) {}

    // Reached even if logout threw. When skipLogout is true, the session is closed
    // directly.
    pkcs11.closeSession (sessionHandle);
    } catch (Exception e) {}
  } // logout


  TokenLogoutListener (PKCS11LibraryConnection connection, long sessionHandle, boolean skipLogout)
  {
          this.connection = connection;
          this.sessionHandle = sessionHandle;
    this.skipLogout = skipLogout;
  } // TokenLogoutListener

}
