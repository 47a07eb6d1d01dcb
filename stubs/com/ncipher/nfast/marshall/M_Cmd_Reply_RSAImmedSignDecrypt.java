// Stand-in for the hardware security module's client API: the result of an RSA command (the
// stand-in answers both RSA commands with it).
package com.ncipher.nfast.marshall;

public class M_Cmd_Reply_RSAImmedSignDecrypt {

  public M_Bignum r;

  public M_Cmd_Reply_RSAImmedSignDecrypt(M_Bignum r) {
    this.r = r;
  }
}
