// Stand-in for the hardware security module's client API: arguments of RSAImmedVerifyEncrypt, the
// public key (exponent, modulus) and the message.
package com.ncipher.nfast.marshall;

public class M_Cmd_Args_RSAImmedVerifyEncrypt {

  public M_Bignum k_e;
  public M_Bignum k_n;
  public M_Bignum m;
}
