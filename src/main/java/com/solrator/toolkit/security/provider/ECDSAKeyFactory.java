/*
 * Converts between key specs and this provider's ECDSA keys. A public key comes from an X.509
 * SubjectPublicKeyInfo: the algorithm OID is checked, ECParameters reads the curve parameters, and
 * ECPointFactory decodes the point on that curve. A private key comes from a PKCS#8 encoding
 * through the ECDSAPrivateKey constructor. Keys from other providers are translated by rereading
 * their encodings through the same two paths.
 */
package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.security.arithmetic.groups.ellipticCurve.ECPointFactory;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * KeyFactory "ECDSA" of the toolkit provider: ECDSAPublicKey from its X.509 SubjectPublicKeyInfo
 * and ECDSAPrivateKey from its PKCS#8 encoding, and back.
 */
public class ECDSAKeyFactory extends KeyFactorySpi {

    protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
        if (!(keySpec instanceof X509EncodedKeySpec))
            throw new InvalidKeySpecException("Only X509EncodedKeySpec allowed");
        try {
            // Component 0 of the decoded SubjectPublicKeyInfo is the AlgorithmIdentifier, and
            // component 1 is the BIT STRING of the point.
            ASN1Object spki = DerCoder.decode(((X509EncodedKeySpec) keySpec).getEncoded());
            AlgorithmID alg = new AlgorithmID(spki.getComponentAt(0));
            if (!ECDSAPublicKey.EC_PUBLIC_KEY.equals(alg.getAlgorithm()))
                throw new InvalidKeySpecException("Not an EC public key: " + alg.getAlgorithm());
            // The curve parameters come from the AlgorithmIdentifier, and the point is decoded on
            // that curve, so a point that is not on the curve is rejected.
            ECParameters params = new ECParameters(alg.getParameter());
            byte[] point = (byte[]) spki.getComponentAt(1).getValue();
            return new ECDSAPublicKey(params, ECPointFactory.getInstance(point, params.getCurve()));
        } catch (CodingException e) {
            throw new InvalidKeySpecException("Bad ECDSA public key: " + e.getMessage());
        } catch (RuntimeException e) {
            throw new InvalidKeySpecException("Bad ECDSA public key: " + e);
        }
    }

    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
        if (!(keySpec instanceof PKCS8EncodedKeySpec))
            throw new InvalidKeySpecException("Only PKCS8EncodedKeySpec allowed");
        try {
            // The constructor parses and checks the encoding, and its InvalidKeyException becomes
            // an InvalidKeySpecException.
            return new ECDSAPrivateKey(((PKCS8EncodedKeySpec) keySpec).getEncoded());
        } catch (InvalidKeyException e) {
            throw new InvalidKeySpecException(e.getMessage());
        }
    }

    protected KeySpec engineGetKeySpec(Key key, Class keySpec) throws InvalidKeySpecException {
        // isAssignableFrom also accepts supertypes, so asking for KeySpec.class returns an
        // X509EncodedKeySpec for a public key.
        if (key instanceof ECDSAPublicKey && keySpec.isAssignableFrom(X509EncodedKeySpec.class))
            return new X509EncodedKeySpec(key.getEncoded());
        if (key instanceof ECDSAPrivateKey && keySpec.isAssignableFrom(PKCS8EncodedKeySpec.class))
            return new PKCS8EncodedKeySpec(key.getEncoded());
        throw new InvalidKeySpecException("ECDSA keys give X509EncodedKeySpec or PKCS8EncodedKeySpec only");
    }

    /**
     * Reads another provider's EC key through its encoding.
     */
    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
        // Keys of this provider are returned unchanged, without a copy.
        if (key instanceof ECDSAPublicKey || key instanceof ECDSAPrivateKey)
            return key;
        try {
            // The key is reread from its encoding, so a non-EC key fails the OID check and becomes
            // an InvalidKeyException.
            if (key instanceof PublicKey)
                return engineGeneratePublic(new X509EncodedKeySpec(key.getEncoded()));
            if (key instanceof PrivateKey)
                return engineGeneratePrivate(new PKCS8EncodedKeySpec(key.getEncoded()));
        } catch (InvalidKeySpecException e) {
            throw new InvalidKeyException(e.getMessage());
        }
        // This is reached for a key that is neither a PublicKey nor a PrivateKey.
        throw new InvalidKeyException("Only ECDSA keys can be translated");
    }
}
