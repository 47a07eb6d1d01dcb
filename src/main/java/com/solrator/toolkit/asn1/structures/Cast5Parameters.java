/*
 * Holds a CAST5 IV and key length. The IV can come from an IvParameterSpec or from a DER encoding,
 * while the key length comes only from an encoding. A spec given to engineInit sets the IV alone,
 * so keyLength keeps its current value (128 on a fresh engine). Every encoding method produces the
 * same DER whatever format is asked for.
 */
package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

/**
 * AlgorithmParameters engine "Cast5" of the toolkit provider: the IV of CAST5 in CBC mode, encoded
 * as SEQUENCE { iv OCTET STRING DEFAULT 0, keyLength INTEGER } (RFC 2144), the key length in bits
 * (128 unless read from an encoding).
 */
public class Cast5Parameters extends AlgorithmParametersSpi {

    private byte[] iv;

    /**
     * Stays 128 until an encoding is read; engineInit with a spec never changes it.
     */
    private int keyLength = 128;

    protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
        if (!(paramSpec instanceof IvParameterSpec))
            throw new InvalidParameterSpecException("IvParameterSpec expected");
        iv = ((IvParameterSpec) paramSpec).getIV();
    }

    protected void engineInit(byte[] params) throws IOException {
        try {
            ASN1Object seq = new ASN1(params).toASN1Object();
            int n = seq.countComponents();
            // Two components mean the IV is given; with one, the IV takes the default of 8 zero
            // bytes. For SEQUENCE { INTEGER 128 }: n = 1, iv = new byte[8], keyLength = 128.
            byte[] v = n == 2 ? (byte[]) seq.getComponentAt(0).getValue() : new byte[8];
            // The key length is always the last component, whatever the count. A count of 0 asks
            // for component -1, and that RuntimeException becomes an IOException below.
            keyLength = ((BigInteger) seq.getComponentAt(n - 1).getValue()).intValue();
            // Assigned only after keyLength parsed. A failure before that point leaves both the IV
            // and the key length as they were.
            iv = v;
        } catch (CodingException e) {
            throw new IOException(e.getMessage());
        } catch (RuntimeException e) {
            throw new IOException("Bad Cast5 parameters: " + e);
        }
    }

    protected void engineInit(byte[] params, String format) throws IOException {
        engineInit(params);
    }

    protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec) throws InvalidParameterSpecException {
        // The requested class must be IvParameterSpec or a supertype, such as
        // AlgorithmParameterSpec. The key length is not part of the returned spec.
        if (iv == null || !paramSpec.isAssignableFrom(IvParameterSpec.class))
            throw new InvalidParameterSpecException("IvParameterSpec only");
        return new IvParameterSpec(iv);
    }

    /**
     * The OCTET STRING is always written, even when it holds the all-zero default, so a
     * one-component input comes back as two components.
     */
    protected byte[] engineGetEncoded() throws IOException {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(new OCTET_STRING(iv));
        seq.addComponent(new INTEGER(keyLength));
        return seq.toByteArray();
    }

    protected byte[] engineGetEncoded(String format) throws IOException {
        return engineGetEncoded();
    }

    protected String engineToString() {
        return "Cast5 parameters";
    }
}
