/*
 * Puts SHA-1 hashing in front of EntrustRawDSA. Updates go only into a local SHA digest, and sign
 * or verify passes the finished digest to the raw signer in one update before calling its sign or
 * verify. Key initialization and parameter calls go straight to the raw signer.
 */
package com.solrator.toolkit.security.provider;

import iaik.security.md.SHA;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

final public class EntrustDSA extends Signature {

        protected Object engineGetParameter(String s) throws InvalidParameterException {
                return rawSigner.getParameter(s);
        }

        protected void engineSetParameter(AlgorithmParameterSpec algorithmparameterspec) throws InvalidAlgorithmParameterException {
                rawSigner.engineSetParameter(algorithmparameterspec);
        }

        protected void engineSetParameter(String s, Object obj) throws InvalidParameterException {
                rawSigner.setParameter(s, obj);
        }

        protected boolean engineVerify(byte signatureBytes[]) throws SignatureException {
                // digest() returns the hash and resets the digest, so the next signature or
                // verification starts from an empty hash.
                rawSigner.update(digest.digest());
                return rawSigner.verify(signatureBytes);
        }

        protected byte[] engineSign() throws SignatureException {
                // Follows the same order as verify: the raw signer receives the whole digest
                // before it signs.
                rawSigner.update(digest.digest());
                return rawSigner.sign();
        }

        protected void engineUpdate(byte data[], int i, int j) throws SignatureException {
                digest.update(data, i, j);
        }

        protected void engineUpdate(byte input) throws SignatureException {
                digest.update(input);
        }

        protected void engineInitSign(PrivateKey privatekey) throws InvalidKeyException {
                rawSigner.initSign(privatekey);
        }

        protected void engineInitVerify(PublicKey publickey) throws InvalidKeyException {
                rawSigner.initVerify(publickey);
        }

        public EntrustDSA() {
                // getAlgorithm reports "SHAwithDSA", and the Entrust provider maps its
                // "Signature.DSA" entry to this class.
                super("SHAwithDSA");
                rawSigner = new EntrustRawDSA();
                digest = new SHA();
        }

        /**
         * Receives only finished SHA-1 digests, never the caller's data.
         */
        private EntrustRawDSA rawSigner;
        private MessageDigest digest;
}
