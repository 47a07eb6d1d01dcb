/*
 * Carries a key length and an initialization vector as a mutable parameter spec; the setters and
 * the two-argument constructor keep the caller's array reference, so later changes by the caller
 * show through.
 */
package com.solrator.toolkit.security.spec;

import java.security.spec.AlgorithmParameterSpec;

public class
CAST5ParameterSpec
implements AlgorithmParameterSpec
{
    private byte[] iv;
    private int    length;

    public void
    setIV (byte[] iv)
    {
        this.iv = iv;
    }

    public byte[]
    getIV ()
    {
        return iv;
    }

    public void
    setLength (final int length)
    {
        this.length = length;
    }

    public int
    getLength ()
    {
        return length;
    }

    public
    CAST5ParameterSpec (final int length, final byte[] iv)
    {
        this.length = length;
        this.iv     = iv;
    }

    public
    CAST5ParameterSpec ()
    {
        // Defaults are a length of 128 and a fresh 8-byte IV.
        this.length = 128;
        this.iv     = new byte[8];
    }
}
