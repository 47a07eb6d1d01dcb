package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN1;
import iaik.asn1.CodingException;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * AlgorithmParameters engine "Cast5Mac" of the toolkit provider: holds a Cast5MacParameterSpec and its
 * DER encoding.
 */
public class Cast5MacParameters extends AlgorithmParametersSpi {

    private Cast5MacParameterSpec spec;

    protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
        if (!(paramSpec instanceof Cast5MacParameterSpec))
            throw new InvalidParameterSpecException("Cast5MacParameterSpec expected");
        spec = (Cast5MacParameterSpec) paramSpec;
    }

    protected void engineInit(byte[] params) throws IOException {
        Cast5MacParameterSpec decoded = new Cast5MacParameterSpec();
        try {
            decoded.decode(new ASN1(params).toASN1Object());
        } catch (CodingException e) {
            throw new IOException(e.getMessage());
        } catch (RuntimeException e) {
            throw new IOException("Bad Cast5Mac parameters: " + e);
        }
        spec = decoded;
    }

    protected void engineInit(byte[] params, String format) throws IOException {
        engineInit(params);
    }

    protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec) throws InvalidParameterSpecException {
        if (spec == null || !paramSpec.isAssignableFrom(Cast5MacParameterSpec.class))
            throw new InvalidParameterSpecException("Cast5MacParameterSpec only");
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
        return "Cast5Mac parameters";
    }
}
