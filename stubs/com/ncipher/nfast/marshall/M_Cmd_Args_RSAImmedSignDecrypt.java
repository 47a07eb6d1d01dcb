// Stand-in for the hardware security module's client API: arguments of RSAImmedSignDecrypt, the
// private key as its CRT values (primes p and q, d mod (p-1), d mod (q-1), q^-1 mod p) and the
// message.
package com.ncipher.nfast.marshall;

public class M_Cmd_Args_RSAImmedSignDecrypt {

  public M_Bignum k_p;
  public M_Bignum k_q;
  public M_Bignum k_dmp1;
  public M_Bignum k_dmq1;
  public M_Bignum k_iqmp;
  public M_Bignum m;
}
