package com.solrator.toolkit.pkcs11;

import java.math.BigInteger;
import java.security.AlgorithmParameterGenerator;
import java.security.spec.DSAParameterSpec;

/**
 * DSA domain parameters for keys a token generates, as the unsigned big-endian bytes the token
 * takes.
 */
public class DSAParams
{
  private byte[] p;
  private byte[] q;
  private byte[] g;

  /**
   * Generates new parameters with a prime of the given size in bits (512 or 1024).
   */
  public DSAParams(int primeSize)
  {
    try {
      AlgorithmParameterGenerator generator = AlgorithmParameterGenerator.getInstance("DSA", "SUN");
      generator.init(primeSize);
      DSAParameterSpec spec = generator.generateParameters()
          .getParameterSpec(DSAParameterSpec.class);
      p = unsigned(spec.getP());
      q = unsigned(spec.getQ());
      g = unsigned(spec.getG());
    }
    catch (Exception e) {
      throw new IllegalArgumentException("Could not generate DSA parameters of " + primeSize + " bits: " + e.getMessage());
    }
  }

  static byte[] unsigned(BigInteger value)
  {
    byte[] b = value.toByteArray();
    if (b.length > 1 && b[0] == 0) {
      byte[] c = new byte[b.length - 1];
      System.arraycopy(b, 1, c, 0, c.length);
      return c;
    }
    return b;
  }

  public byte[] getP()
  {
    return p;
  }

  public byte[] getQ()
  {
    return q;
  }

  public byte[] getG()
  {
    return g;
  }
}
