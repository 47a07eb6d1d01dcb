/*
 * Runs one RSA operation per doFinal call, using PKCS#1 block types 0, 1 or 2, or OAEP padding.
 * engineInit places the key into one of three fields: a confined key, a toolkit RSAPrivateKey or a
 * toolkit RSAPublicKey, converting other key types to the toolkit classes. engineDoFinal
 * dispatches on which field is set and on the cipher mode. Encryption pads through RSAEncoder and
 * then applies raw RSA; decryption applies raw RSA and then removes the padding. Private-key
 * operations use a blinded CRT computation that is checked with the public exponent. The block
 * type is chosen through engineSetMode, and update calls are rejected.
 */
package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.security.spec.RSAOAEPParameterSpec;

import iaik.security.random.SecRandom;
import iaik.security.rsa.RSAPrivateKey;
import iaik.security.rsa.RSAPublicKey;
import iaik.utils.CriticalObject;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

public class RSA extends CipherSpi {
    private static final String PKCS1_PADDING = "PKCS1Padding";

    /**
     * OAEP P parameter passed to the padding code; it is empty unless set by an init with an
     * RSAOAEPParameterSpec, and later inits without a spec keep it.
     */
    private byte[] oaepParameter = new byte[0];

    private int cipherMode;

    /**
     * Set by engineSetMode: -1 means unset (ECB), 0 to 2 are the PKCS#1 block types, and 3 is
     * OAEP.
     */
    private int paddingType = -1;

    private RSAPublicKey publicKey;

    private RSAPrivateKey privateKey;

    private ConfinedKey confinedKey;

    /**
     * Static and shared by all instances; when true, the constructor skips the operating system
     * check.
     */
    private static boolean platformChecked = false;

    private int getModulusBytes() {
        BigInteger n;
        if (publicKey != null) {
            n = publicKey.getModulus();
        }
        else {
            n = privateKey.getModulus();
        }
        // Rounds bits up to whole bytes, e.g. a 1024-bit modulus gives 128 and a 1025-bit modulus
        // gives 129.
        return (n.bitLength() + 7) / 8;
    }

    static void setPlatformChecked(boolean b) {
        platformChecked = b;
    }

    // Applies raw RSA to the input block and removes its padding.
    private final synchronized byte[] decodeAndUnpad(byte[] b, int offset, int len, int type, byte[] pParam,
            Key key) throws BadPaddingException {
        byte[] block = new byte[len];
        System.arraycopy(b, offset, block, 0, len);
        BigInteger bign = new BigInteger(1, block);
        BigInteger n;
        if (key instanceof RSAPublicKey) {
            n = ((RSAPublicKey) key).getModulus();
        }
        else {
            n = ((RSAPrivateKey) key).getModulus();
        }

        block = applyRawRsa(bign, key);
        // One byte less than the modulus length, e.g. 127 for a 1024-bit modulus; this matches the
        // block size encodeAndPad passes to encodeBlock.
        int maxBlockSize = ((n.bitLength() + 7) / 8) - 1;
        bign = null;

        // Drop leading bytes if too long, left-pad with zeroes if too short.
        byte[] tmp = new byte[maxBlockSize];
        // toByteArray may add a sign byte or drop leading zeros, e.g. for a 127-byte target a
        // 128-byte result gives diff 1 and loses its first byte, while a 125-byte result gives
        // diff -2 and is copied in at offset 2.
        int diff = block.length - tmp.length;
        if (diff == 0) {
            tmp = block;
        }
        else if (diff > 0) {
            System.arraycopy(block, diff, tmp, 0, maxBlockSize);
        }
        else {
            System.arraycopy(block, 0, tmp, -diff, tmp.length + diff);
        }
        block = null;
        return RSAEncoder.decodeBlock(tmp, type, pParam);
    }

    private final byte[] encodeAndPad(byte[] b, int offset, int len, int type, byte[] pParam, Key key)
            throws BadPaddingException {
        BigInteger n;
        if (key instanceof RSAPublicKey) {
            n = ((RSAPublicKey) key).getModulus();
        }
        else {
            n = ((RSAPrivateKey) key).getModulus();
        }
        // The padded block is one byte shorter than the modulus, so its unsigned value stays below
        // n.
        byte b2[] = RSAEncoder.encodeBlock(b, (((n.bitLength() + 7) / 8) - 1), offset, len, type, pParam);
        byte output[] = applyRawRsa(new BigInteger(1, b2), key);

        // Drop a leading zero byte if output is too long, add leading zeroes if too short.
        int newLength = ((n.bitLength() + 7) / 8) - output.length;
        if (newLength < 0 && output[0] == 0) {
            byte[] tmp = new byte[output.length - 1];
            System.arraycopy(output, 1, tmp, 0, tmp.length);
            output = null;
            return tmp;
        }
        else if (newLength > 0) {
            byte tmp[] = new byte[output.length + newLength];
            System.arraycopy(output, 0, tmp, newLength, output.length);
            output = null;
            return tmp;
        }
        return output;
    }

    private final byte[] applyRawRsa(BigInteger val, Key key) throws BadPaddingException {
        if (key instanceof RSAPublicKey) {
            // Public key: val^e mod n, with no blinding.
            return val.modPow(((RSAPublicKey) key).getPublicExponent(),
                    ((RSAPublicKey) key).getModulus()).toByteArray();
        }
        else {
            // Blinded CRT private key operation: computes val^(d-1) on the blinded value,
            // multiplies by val and checks the result with the public exponent.
            RSAPrivateKey pKey = (RSAPrivateKey) key;
            BigInteger n = pKey.getModulus();
            BigInteger e = pKey.getPublicExponent();
            // A zero public exponent turns off blinding and the check, leaving a plain val^d mod
            // n.
            if (e.bitLength() == 0) { return val.modPow(pKey.getPrivateExponent(), n).toByteArray(); }
            // The exponent is d-1 because the result is later multiplied by val once more, which
            // restores val^d.
            BigInteger d = pKey.getPrivateExponent().subtract(BigInteger.valueOf(1));
            SecureRandom r = SecRandom.getDefault();
            // Random bytes about twice the modulus length, reduced mod n, give the blinding factor
            // f.
            byte[] b = new byte[2 * (n.bitLength() + 7) / 8];
            byte[] b2 = new byte[10];
            r.nextBytes(b2);
            r.nextBytes(b);
            BigInteger f = new BigInteger(1, b);
            f = f.mod(n);
            // With h = f^(e-1), the blinded value is val·f^e; raising it to d-1 leaves
            // val^(d-1)·f^(1-e) because e·d ≡ 1, and multiplying by h cancels the factor.
            BigInteger h = f.modPow(e.subtract(BigInteger.valueOf(1)), n);
            BigInteger blinded = val.multiply(f.multiply(h)).mod(n);

            BigInteger p = pKey.getPrimeP();
            BigInteger q = pKey.getPrimeQ();
            // CRT halves: the exponent is reduced mod p-1 and mod q-1, and each half is computed
            // separately.
            BigInteger m1 = blinded.modPow(d.mod(p.subtract(BigInteger.valueOf(1))), p);
            BigInteger m2 = blinded.modPow(d.mod(q.subtract(BigInteger.valueOf(1))), q);
            BigInteger u = p.modInverse(q);
            // Recombines the halves as m1 + p·((m2-m1)·p⁻¹ mod q), then multiplies by h and val to
            // unblind it and restore the full exponent d.
            BigInteger result = m2.subtract(m1).multiply(u).mod(q).multiply(p).add(m1)
                    .multiply(h).multiply(val).mod(n);
            // Re-encrypts the result with e; any mismatch, which also occurs when val is not below
            // n, throws a generic BadPaddingException.
            if (result.modPow(pKey.getPublicExponent(), n).compareTo(val) != 0) { throw new BadPaddingException(
                    "Internal error during cryptographic operation."); }
            return result.toByteArray();
        }
    }

    public byte[] engineDoFinal(byte[] input, int inputOffset, int inputLength) throws IllegalBlockSizeException,
            BadPaddingException {
        if (inputOffset + inputLength > input.length) { throw new IllegalBlockSizeException(
                "Illegal input parameters for RSA engineDoFinal."); }
        if (publicKey == null && privateKey == null && confinedKey == null) { throw new BadPaddingException(
                "Can't do RSA cryptographic operation, as the key is not initialized."); }
        // An unset block type in encrypt mode defaults to 2 with a public key and 1 with a private
        // key; in other modes -1 is passed on to the decoder.
        int myPType = paddingType;
        if (paddingType == -1 && cipherMode == Cipher.ENCRYPT_MODE) {
            if (publicKey != null) {
                myPType = 2;
            }
            else {
                myPType = 1;
            }
        }

        if (confinedKey != null) {
            // With a confined key, ENCRYPT_MODE calls decryptBlock and any other mode calls
            // encryptBlock.
            if (cipherMode == Cipher.ENCRYPT_MODE) {
                return confinedKey.decryptBlock(input, inputOffset, inputLength, myPType, oaepParameter);
            }
            else {
                return confinedKey.encryptBlock(input, inputOffset, inputLength, myPType, oaepParameter);
            }
        }
        else if (privateKey != null) {
            if (cipherMode == Cipher.ENCRYPT_MODE) {
                return encodeAndPad(input, inputOffset, inputLength, myPType, oaepParameter, privateKey);
            }
            else {
                return decodeAndUnpad(input, inputOffset, inputLength, myPType, oaepParameter, privateKey);
            }
        }
        else {
            if (cipherMode == Cipher.ENCRYPT_MODE) {
                return encodeAndPad(input, inputOffset, inputLength, myPType, oaepParameter, publicKey);
            }
            else {
                return decodeAndUnpad(input, inputOffset, inputLength, myPType, oaepParameter, publicKey);
            }
        }
    }

    public int engineDoFinal(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset)
            throws IllegalBlockSizeException, BadPaddingException, ShortBufferException {
        // Any failure while copying, such as an output buffer that is too short, becomes a
        // ShortBufferException; tmp is destroyed only after a successful copy.
        byte[] tmp = engineDoFinal(input, inputOffset, inputLength);
        try {
            System.arraycopy(tmp, 0, output, outputOffset, tmp.length);
            CriticalObject.destroy(tmp);
        }
        catch (Exception e) {
            throw new ShortBufferException("Buffer to short to hold result.");
        }
        return tmp.length;
    }

    public int engineGetBlockSize() {
        return 0;
    }

    public AlgorithmParameters getParameters() {
        return null;
    }

    public byte[] engineGetIV() {
        return null;
    }

    public int engineGetOutputSize(int inputLen) {
        return 0;
    }

    public int engineUpdate(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) {
        // RSA cannot process data in parts.
        throw new RuntimeException("RSA engineUpdate method is not supported.");
    }

    public byte[] engineUpdate(byte[] input, int inputOffset, int inputLength) {
        // RSA cannot process data in parts.
        throw new RuntimeException("RSA engineUpdate method is not supported.");
    }

    public void engineSetMode(String mode) throws NoSuchAlgorithmException {
        // ECB resets the block type to unset, so engineDoFinal chooses the default from the key
        // type.
        if (mode.equals("ECB")) {
            paddingType = -1;
            return;
        }
        if (mode.equals("OAEP")) {
            paddingType = 3;
            return;
        }
        // If it is not ECB or OAEP, then the string is the block type.
        int tmpPType;
        try {
            // Numeric strings choose the block type, e.g. "2" selects type 2, while "3" parses but
            // is rejected below.
            tmpPType = Integer.parseInt(mode);
        }
        catch (NumberFormatException ex) {
            throw new NoSuchAlgorithmException("Bad block type for " + PKCS1_PADDING);
        }
        if (tmpPType != 0 && tmpPType != 1
                && tmpPType != 2) { throw new NoSuchAlgorithmException(
                "Block type must be 0, 1, 2 or OAEP."); }
        paddingType = tmpPType;
    }

    public void engineSetPadding(String paddingStr) throws NoSuchPaddingException {
        // Only PKCS1Padding is accepted.
        if (!paddingStr.equalsIgnoreCase(PKCS1_PADDING)) {
            throw new NoSuchPaddingException(
                    "The requested RSA padding scheme is not supported: " + paddingStr);
        }
    }

    public AlgorithmParameters engineGetParameters() {
        return null;
    }

    public void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom param)
            throws InvalidKeyException {
        // The AlgorithmParameters are ignored, and any earlier OAEP parameter is kept.
        engineInit(opmode, key, param);
    }

    public void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        cipherMode = opmode;

        // Cleared before the null check, so a failed init leaves no key from an earlier call.
        privateKey = null;
        publicKey = null;
        confinedKey = null;

        if (key == null) { throw new InvalidKeyException("Fatal Error: The RSA key is null!"); }
        try {
            // Order matters: confined and Entrust keys come first, then the toolkit RSA classes,
            // then the JCA interfaces, and finally any generic key, which is rebuilt from its
            // encoding.
            if (key instanceof ConfinedKey) {
                confinedKey = (ConfinedKey) key;
                return;
            }
            if (key instanceof EntrustPrivateKey) {
                confinedKey = new ConfinedKey((EntrustPrivateKey) key);
                return;
            }
            if (key instanceof RSAPublicKey) {
                publicKey = (RSAPublicKey) key;
                return;
            }
            if (key instanceof RSAPrivateKey) {
                privateKey = (RSAPrivateKey) key;
                return;
            }
            if (key instanceof java.security.interfaces.RSAPrivateKey) {
                privateKey = new RSAPrivateKey((java.security.interfaces.RSAPrivateKey) key);
                return;
            }
            if (key instanceof java.security.interfaces.RSAPublicKey) {
                publicKey = new RSAPublicKey((java.security.interfaces.RSAPublicKey) key);
                return;
            }
            if (key instanceof java.security.PrivateKey) {
                privateKey = new RSAPrivateKey(key.getEncoded());
                return;
            }
            if (key instanceof PublicKey) {
                publicKey = new RSAPublicKey(key.getEncoded());
                return;
            }
            throw new InvalidKeyException(
                    "Class does not represent an RSA key: " + key.getClass().getName());
        }
        catch (InvalidKeyException ex) {
            // Rethrown unchanged so its own message is kept; any other exception is wrapped below.
            throw ex;
        }
        catch (Exception e) {
            throw new InvalidKeyException("Unable to init RSA key: " + e.toString());
        }
    }

    public void engineInit(int opmode, Key key, AlgorithmParameterSpec param, SecureRandom param2)
            throws InvalidKeyException {
        if (!(param instanceof RSAOAEPParameterSpec)) { throw new InvalidKeyException(
                "The inserted algorithm parameter are invalid !"); }
        // The P parameter is stored before the key is checked, so it stays set even if the key is
        // rejected.
        oaepParameter = ((RSAOAEPParameterSpec) param).getPParameter();
        engineInit(opmode, key, param2);
    }

    public RSA() {
        // Unless the static flag is set, each new instance reads os.name and enforces the license
        // only on OS/390.
        if (!platformChecked) {
            java.lang.String os = System.getProperty("os.name");
            if (os.equals("OS/390")) {
                Entrust.enforceLicense();
            }
        }
    }
}
