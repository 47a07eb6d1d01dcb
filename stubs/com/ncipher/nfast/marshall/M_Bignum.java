// Stand-in for the hardware security module's client API: a big number carried in a command or
// a reply.
package com.ncipher.nfast.marshall;

import java.math.BigInteger;

public class M_Bignum {

  public BigInteger value;

  public M_Bignum(BigInteger value) {
    this.value = value;
  }
}
