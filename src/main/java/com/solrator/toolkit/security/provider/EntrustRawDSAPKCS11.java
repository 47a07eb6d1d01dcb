/*
 * Produces DSA signatures on a PKCS#11 token when signing is set up with a TokenDSAPrivateKey, and
 * hands every other case to a software EntrustRawDSA instance. In token mode, the update calls
 * collect the input into a fixed 20-byte buffer. engineSign then passes that buffer to the token,
 * splits the reply into r and s, and DER-encodes them. Verification, parameter access and the raw
 * r/s helpers always delegate to the software instance. engineInitSign must run before any update,
 * because it chooses the mode and resets the byte count.
 */
package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.credentials.TokenDSAPrivateKey;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.JNIPKCS11;

import iaik.asn1.ASN1;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

public final class EntrustRawDSAPKCS11 extends Signature {
    /**
     * Holds the data to sign in token mode; 20 bytes is the only amount engineSign accepts, and a
     * 21st byte overflows the array.
     */
    private byte[] buffer = new byte[20];

    /**
     * Counts the bytes stored in buffer; it is reset to zero only in engineInitSign.
     */
    private int bufferedCount;

    private EntrustRawDSA softwareDsa = new EntrustRawDSA();

    /**
     * A non-null value, together with the SIGN state, routes update and sign calls to the token
     * instead of the software instance.
     */
    private TokenDSAPrivateKey tokenKey;

    /**
     * Builds the DER form SEQUENCE { INTEGER r, INTEGER s }; an encoding failure becomes a
     * SignatureException with no message.
     */
    private byte[] encodeSignature(BigInteger r, BigInteger s) throws SignatureException {
        ConstructedType derSig = new SEQUENCE();
        derSig.addComponent(new INTEGER(r));
        derSig.addComponent(new INTEGER(s));
        try {
            ASN1 asn1 = new ASN1(derSig);
            return asn1.toByteArray();
        }
        catch (CodingException e) {
            throw new SignatureException();
        }
    }

    private byte[] encodeSignature(BigInteger[] RS) throws SignatureException {
        return encodeSignature(RS[0], RS[1]);
    }

    protected Object engineGetParameter(String s) throws InvalidParameterException {
        return softwareDsa.engineGetParameter(s);
    }

    protected void engineSetParameter(String s, Object o) throws InvalidParameterException {
        softwareDsa.engineSetParameter(s, o);
    }

    public boolean dsaVerifyRS(BigInteger r, BigInteger s) {
        return softwareDsa.dsaVerifyRS(r, s);
    }

    public boolean dsaVerifyRS(BigInteger[] RS) {
        return softwareDsa.dsaVerifyRS(RS);
    }

    BigInteger[] decodeSignature(byte[] signature) throws SignatureException {
        return softwareDsa.decodeSignature(signature);
    }

    protected boolean engineVerify(byte[] signature) throws SignatureException {
        return softwareDsa.engineVerify(signature);
    }

    public BigInteger[] dsaSignRS() {
        return softwareDsa.dsaSignRS();
    }

    protected synchronized byte[] engineSign() throws SignatureException {
        if (tokenKey == null || state != SIGN) {
            return softwareDsa.engineSign();
        }
        // The token signs the buffered 20 bytes and returns r and s concatenated.
        if (bufferedCount != 20) { throw new SignatureException("Data has to be exactly 20 Bytes in total!"); }
        byte[] signature = null;
        JNIPKCS11 jniPKCS11 = tokenKey.getPKCS11LibraryConnection().getJNIPKCS11();
        long sessionID = tokenKey.getSession();
        long keyHandle = tokenKey.getObjectHandle();
        try {
            // Starts a signing operation in the key's session with mechanism value 1 and the key's
            // object handle, then signs the whole buffer in one call.
            jniPKCS11.signInit(sessionID, 1L, keyHandle);
            signature = jniPKCS11.sign(sessionID, buffer);
        }
        catch (UserFatalException ex) {
            throw new SignatureException("Signing failed: " + ex.getMessage());
        }
        // The reply is read as r in bytes 0 to 19 and s in bytes 20 to 39; a reply shorter than 40
        // bytes makes arraycopy throw.
        byte[] r = new byte[20];
        System.arraycopy(signature, 0, r, 0, 20);
        byte[] s = new byte[20];
        System.arraycopy(signature, 20, s, 0, 20);
        BigInteger[] RS = new BigInteger[2];
        // Signum 1 reads the bytes as unsigned, so r stays positive even when its top byte is 0x80
        // or above.
        RS[0] = new BigInteger(1, r);
        RS[1] = new BigInteger(1, s);
        return encodeSignature(RS);
    }

    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
        if (tokenKey == null || state != SIGN) {
            softwareDsa.engineUpdate(b, off, len);
        }
        else {
            try {
                // Bytes are copied one by one until index 20 overflows; the overflow is reported
                // as the size error, after the first 20 bytes are already stored.
                for (int i = off; i < off + len; i++) {
                    buffer[bufferedCount++] = b[i];
                }
            }
            catch (ArrayIndexOutOfBoundsException e) {
                throw new SignatureException("Data has to be exactly 20 Bytes in total!");
            }
        }
    }

    protected void engineUpdate(byte b) throws SignatureException {
        if (tokenKey == null || state != SIGN) {
            softwareDsa.engineUpdate(b);
        }
        else {
            try {
                buffer[bufferedCount++] = b;
            }
            catch (ArrayIndexOutOfBoundsException e) {
                throw new SignatureException("Data has to be exactly 20 Bytes in total!");
            }
        }
    }

    protected void engineInitSign(java.security.PrivateKey privateKey) throws InvalidKeyException {
        // Cleared first so that a token key from an earlier init does not stay active when a
        // software key follows.
        tokenKey = null;
        if (! (privateKey instanceof TokenDSAPrivateKey)) {
            softwareDsa.engineInitSign(privateKey);
            return;
        }
        tokenKey = (TokenDSAPrivateKey) privateKey;
        bufferedCount = 0;
    }

    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        softwareDsa.engineInitVerify(publicKey);
    }

    public EntrustRawDSAPKCS11() {
        super("EntrustDSAPKCS11");
    }
}
