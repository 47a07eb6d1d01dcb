/*
 * Wraps EntrustRawDSAPKCS11 the same way EntrustDSA wraps EntrustRawDSA: data is hashed locally
 * with SHA, and the finished digest goes to the raw signer in one update before sign or verify.
 * Because the raw signer is held as a plain Signature, every call goes through its public API. No
 * AlgorithmParameterSpec overload is defined, so that call falls back to the SignatureSpi default,
 * which throws UnsupportedOperationException.
 */
package com.solrator.toolkit.security.provider;

import iaik.security.md.SHA;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

// Referenced classes of package com.solrator.toolkit.security.provider:
//                        EntrustRawDSAPKCS11

public final class EntrustDSAPKCS11 extends Signature {

        protected Object engineGetParameter(String s)
                        throws InvalidParameterException {
                return rawSigner.getParameter(s);
        }

        protected void engineSetParameter(String s, Object obj)
                        throws InvalidParameterException {
                rawSigner.setParameter(s, obj);
        }

        protected boolean engineVerify(byte signatureBytes[]) throws SignatureException {
                // digest() hands the hash to the raw signer and resets the local digest for the
                // next operation.
                rawSigner.update(digest.digest());
                return rawSigner.verify(signatureBytes);
        }

        protected byte[] engineSign() throws SignatureException {
                rawSigner.update(digest.digest());
                return rawSigner.sign();
        }

        protected void engineUpdate(byte data[], int i, int j)
                        throws SignatureException {
                digest.update(data, i, j);
        }

        protected void engineUpdate(byte input) throws SignatureException {
                digest.update(input);
        }

        protected void engineInitSign(PrivateKey privatekey)
                        throws InvalidKeyException {
                rawSigner.initSign(privatekey);
        }

        protected void engineInitVerify(PublicKey publickey)
                        throws InvalidKeyException {
                rawSigner.initVerify(publickey);
        }

        public EntrustDSAPKCS11() {
                super("SHAwithDSA");
                // The algorithm name is "SHAwithDSA", and the inner signer receives only the
                // 20-byte SHA-1 digest.
                rawSigner = new EntrustRawDSAPKCS11();
                digest = new SHA();
        }

        private static final boolean debugEnabled = false;
        /**
         * Typed as Signature, so calls to update, sign and verify pass through Signature's public
         * methods and their state checks.
         */
        private Signature rawSigner;
        private MessageDigest digest;

}
