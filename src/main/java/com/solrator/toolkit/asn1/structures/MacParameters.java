/*
 * Shared AlgorithmParameters engine for MAC parameter specs. Each subclass supplies a name, the
 * spec class and newSpec. The stored spec is also the object engineGetParameterSpec returns and
 * the source of the encoding, so a spec passed in and later changed by the caller also changes
 * what this engine gives out.
 */
package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * Base of the toolkit provider's MAC AlgorithmParameters engines: holds one parameter spec of the
 * engine's class and its DER encoding.
 */
abstract class MacParameters extends AlgorithmParametersSpi {

    private final String name;

    private final Class specClass;

    private ASN1Type spec;

    MacParameters(String name, Class specClass) {
        this.name = name;
        this.specClass = specClass;
    }

    /** A new, empty spec of the engine's class, to decode into. */
    abstract ASN1Type newSpec();

    /**
     * Stores the caller's object itself; the spec is not copied.
     */
    protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
        if (!specClass.isInstance(paramSpec))
            throw new InvalidParameterSpecException(specClass.getSimpleName() + " expected");
        spec = (ASN1Type) paramSpec;
    }

    protected void engineInit(byte[] params) throws IOException {
        ASN1Type decoded = newSpec();
        try {
            // Decodes into a fresh spec rather than the stored one, so a failed decode cannot
            // leave the current spec half overwritten.
            decoded.decode(new ASN1(params).toASN1Object());
        } catch (CodingException e) {
            throw new IOException(e.getMessage());
        } catch (RuntimeException e) {
            // Casts inside decode and malformed DER raise runtime exceptions; they are reported as
            // IOException like coding errors.
            throw new IOException("Bad " + name + " parameters: " + e);
        }
        // Replaced only after decode succeeds, so on failure the previous spec stays in effect.
        spec = decoded;
    }

    protected void engineInit(byte[] params, String format) throws IOException {
        engineInit(params);
    }

    /**
     * Accepts a request for the spec class or any supertype, e.g. AlgorithmParameterSpec.class,
     * and rejects all others or an engine not yet initialized.
     */
    protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec) throws InvalidParameterSpecException {
        if (spec == null || !paramSpec.isAssignableFrom(specClass))
            throw new InvalidParameterSpecException(specClass.getSimpleName() + " only");
        return (AlgorithmParameterSpec) spec;
    }

    protected byte[] engineGetEncoded() throws IOException {
        try {
            // The spec encodes itself, so an incomplete spec shows up here as an IOException
            // carrying its CodingException message.
            return spec.toASN1Object().toByteArray();
        } catch (CodingException e) {
            throw new IOException(e.getMessage());
        }
    }

    protected byte[] engineGetEncoded(String format) throws IOException {
        return engineGetEncoded();
    }

    protected String engineToString() {
        return name + " parameters";
    }
}
