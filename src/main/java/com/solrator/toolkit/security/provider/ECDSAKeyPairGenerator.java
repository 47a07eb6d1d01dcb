package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.security.arithmetic.groups.ellipticCurve.ECPoint;

import iaik.asn1.ObjectID;
import iaik.security.random.SecRandom;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;

/**
* Generates ECDSA key pairs.
*/
public class ECDSAKeyPairGenerator extends KeyPairGenerator {

    /**
     * The random source to use.
     */
    private SecureRandom random;

    /**
     * The ASN.1 object identifier for the named curve to be used by default.
     */
    private static ObjectID defaultCurveOid =
        new ObjectID("1.2.840.10045.3.1.1");

    private static BigInteger ZERO = BigInteger.valueOf(0);
    private static BigInteger ONE = BigInteger.valueOf(1);

    /**
     * The key size requested through initialize(int, SecureRandom).
     */
    private int keySize;

    /**
     * The parameters holding the underlying elliptic curve,
     * the field and the base point.
     */
    private ECParameters params;

    /**
     * Initializes this KeyPairGenerator for a given keysize.
     * The named curve of that size is taken from NamedCurveFactory.
     *
     * @param keysize  The keysize as number of bits (not bytes!) like 192
     * @exception InvalidParameterException  if the size is below 160 bits or no named curve of that size is known.
     */
    public void initialize(int keysize) throws InvalidParameterException {
        this.initialize(keysize, null);
    }

    /**
     * Initializes this KeyPairGenerator for a given keysize.
     * The named curve of that size is taken from NamedCurveFactory.
     *
     * @param keysize  The keysize as number of bits (not bytes!) like 192
     * @param rnd  not used.
     *
     * @exception InvalidParameterException  if the size is below 160 bits or no named curve of that size is known.
     */
    public void initialize(int keysize, SecureRandom rnd) throws InvalidParameterException {

        // Sizes below 160 bits are rejected before keySize and params are touched.
        if (keysize < 160)
            throw new InvalidParameterException("Don't support this key size. It is too small.");

        this.keySize = keysize;
        this.params = NamedCurveFactory.getInstance(keySize);

        // A failed lookup has already set params to null, so a later generateKeyPair falls back to
        // the default curve.
        if (params == null)
            throw new InvalidParameterException(
                        "Don't support a named curve with that length. " +
                            "You have to register a curve with this length in class NamedCurveFactory.");

    }

    /**
     * Initalize this KeyPairGenerator for the given parameters.
     *
     * @param param  the curve parameters.
     * @exception InvalidAlgorithmParameterException  if param is not an ECParameters object or its field is below 160 bits.
     */
    public void initialize(ECParameters param)
        throws InvalidAlgorithmParameterException {
        this.initialize(param, null);
    }

    /**
     * Initalize this KeyPairGenerator for the given parameters.
     *
     * @param param  the curve parameters.
     * @param rnd not used.
     * @exception InvalidAlgorithmParameterException  if param is not an ECParameters object or its field is below 160 bits.
     */
    public void initialize(ECParameters param, SecureRandom rnd) 
        throws InvalidAlgorithmParameterException {

        //
        // Check the inputs
        //
        if (param instanceof ECParameters) {
            // The size is the bit length of the field's element count, so a 192-bit prime field
            // passes.
            if (param.getField().getNumberOfElements().bitLength() >= 160) {
                this.params = param;
            } else {
                throw new InvalidAlgorithmParameterException(
                    "The key size contained in param is less than 160 bit. This is too small.");
            }
        } else {
            // param is already typed ECParameters, so this branch is reached only for a null
            // param.
            throw new InvalidAlgorithmParameterException(
                "The input value param shall be a ECParameter object.");
        }
    }

    /**
     * Generates a new keypair.
     * Without prior initialization the default named curve is used.
     *
     * The algorithm to generate the keys is as follows:
     *
     * <ol><li>  Draw random bytes, 128 bits more than the bit length of n</li>
     * <li>  d := bytes mod n</li>
     * <li>  Q := dG</li>
     * <li>  if d == 0 or Q is the point at infinity, start again</li></ol>
     *
     * @return  a new Keypair consisting of a private and a public key.
     */
    public KeyPair generateKeyPair()
    {

        byte[] r1, r2, buf;
        BigInteger d;
        ECPoint q;
        BigInteger order;
        ECDSAPrivateKey privKey;
        ECDSAPublicKey pubKey;

        // Without a successful initialize, the default named curve is used.
        if (this.params == null)
            this.params = NamedCurveFactory.getInstance(ECDSAKeyPairGenerator.defaultCurveOid);

        // The default SecRandom is fetched on every call; any SecureRandom given to initialize is
        // ignored.
        this.random = SecRandom.getDefault();
        // The output of this first call is discarded
        this.random.nextBytes(new byte[5]);

        order = this.params.getOrder();
        int halfLen = (order.bitLength() + 128 + 15) / 16;
        ECPoint G = this.params.getBase();
        // Two equal draws give at least 128 bits over the order before the reduction mod n; for a
        // 192-bit order these are two 20-byte draws giving 320 bits.
        buf = new byte[halfLen];
        r1 = new byte[halfLen];
        r2 = new byte[2 * halfLen];
        do {
            this.random.nextBytes(buf);
            this.random.nextBytes(r1);
            // Set r2 = buf || r1
            System.arraycopy(buf, 0, r2, 0, buf.length);
            // r1 follows buf, so r2 holds buf in its first half and r1 in its second half.
            System.arraycopy(r1, 0, r2, buf.length, r1.length);

            // Set d = r2 mod n
            d = new BigInteger(1,r2).mod(order);
            // Calculate signed to unsigned representation
            if (d.compareTo(ZERO) == -1)
                d = d.add(order); // d = d + order.
            // Set Q=dG
            q = G.multiply(d);
        } while (
            (d.compareTo(ZERO) == 0)
                | (q.isPointAtInfinity()));

        // The private key keeps the curve parameters and d; the public key keeps the same
        // parameters and Q = dG.
        privKey = new ECDSAPrivateKey(params, d);
        pubKey  = new ECDSAPublicKey(params, q);

        // Clear the random buffers
        for (int i = 0; i < buf.length; i++) {
            // Clears the local copies of the random bytes; d itself lives on in the private key.
            r2[i+buf.length] = 0;
            r2[i] = 0;
            buf[i] = 0;
            r1[i] = 0;
        }

        return (new KeyPair(pubKey, privKey));

    }

    /**
     * Creates a key pair generator for the "ECDSA" algorithm.
     */
    public ECDSAKeyPairGenerator() {

        // Registers the generator under the algorithm name "ECDSA".
        super("ECDSA");

    }


}
