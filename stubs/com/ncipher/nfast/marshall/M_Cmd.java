// Stand-in for the hardware security module's client API: the command numbers the stand-in
// connection carries out.
package com.ncipher.nfast.marshall;

public class M_Cmd {

  /** RSA with a private key given as its CRT values: m^d mod n. */
  public static final long RSAImmedSignDecrypt = 78L;
  /** RSA with a public key: m^e mod n. */
  public static final long RSAImmedVerifyEncrypt = 79L;

  public static String toString(long cmd) {
    if (cmd == RSAImmedSignDecrypt) return "RSAImmedSignDecrypt";
    if (cmd == RSAImmedVerifyEncrypt) return "RSAImmedVerifyEncrypt";
    return "command " + cmd;
  }
}
