package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN1;
import iaik.asn1.CodingException;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * AlgorithmParameters engine "PasswordBasedMac" of the toolkit provider: holds a PasswordBasedMacParameterSpec and its
 * DER encoding.
 */
public class PasswordBasedMacParameters extends AlgorithmParametersSpi {

    private PasswordBasedMacParameterSpec spec;

    protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
        if (!(paramSpec instanceof PasswordBasedMacParameterSpec))
            throw new InvalidParameterSpecException("PasswordBasedMacParameterSpec expected");
        spec = (PasswordBasedMacParameterSpec) paramSpec;
    }

    protected void engineInit(byte[] params) throws IOException {
        PasswordBasedMacParameterSpec decoded = new PasswordBasedMacParameterSpec();
        try {
            decoded.decode(new ASN1(params).toASN1Object());
        } catch (CodingException e) {
            throw new IOException(e.getMessage());
        } catch (RuntimeException e) {
            throw new IOException("Bad PasswordBasedMac parameters: " + e);
        }
        spec = decoded;
    }

    protected void engineInit(byte[] params, String format) throws IOException {
        engineInit(params);
    }

    protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec) throws InvalidParameterSpecException {
        if (spec == null || !paramSpec.isAssignableFrom(PasswordBasedMacParameterSpec.class))
            throw new InvalidParameterSpecException("PasswordBasedMacParameterSpec only");
        return spec;
    }

    protected byte[] engineGetEncoded() throws IOException {
        try {
            return spec.toASN1Object().toByteArray();
        } catch (CodingException e) {
            throw new IOException(e.getMessage());
        }
    }

    protected byte[] engineGetEncoded(String format) throws IOException {
        return engineGetEncoded();
    }

    protected String engineToString() {
        return "PasswordBasedMac parameters";
    }
}
