/*
 * Wraps the library RSA public key so that encryption first goes through this package's Util.crypt
 * and falls back to the inherited computation when that call throws. The constructors only forward
 * to the superclass. main round-trips a message with the wrapped keys and with the plain loaded
 * keys, timing one pass of each.
 */
package com.wm.security.hw.ncipher;

import iaik.asn1.ASN1Object;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.spec.RSAPublicKeySpec;

/**
 * A public key class for RSA.<br>
 *
 */
public class RSAPublicKey extends iaik.security.rsa.RSAPublicKey 
{

	final static boolean DEBUG = false;

	public RSAPublicKey(ASN1Object publicKeyASN) 
		throws InvalidKeyException
	{
		super(publicKeyASN);
	}

	public RSAPublicKey(InputStream is) 
		throws IOException, InvalidKeyException
	{ 
		super(is);
	}

	public RSAPublicKey(BigInteger modulus, BigInteger publicExponent)
	{
		super(modulus, publicExponent);
	}

	public RSAPublicKey(final java.security.interfaces.RSAPublicKey rsaPubKey) 
	{
		super(rsaPubKey);
	}
	
	public RSAPublicKey(final RSAPublicKeySpec rsaPubKeySpec)
	{
		super(rsaPubKeySpec);
	}

	public RSAPublicKey(byte[] pk) 
		throws InvalidKeyException
	{
		super(pk);
	}

	/**
	 * Encrypt the given message block.
	 * @param message The message block.
	 * @return C := message<sup>e</sup> mod n, the encrypted message block.
	 */
	public BigInteger crypt(BigInteger message) 
	{
		// Any exception from Util.crypt, checked or unchecked, is swallowed here and the inherited
		// crypt computes the result instead, so callers never see that failure.
		try {
			return Util.crypt(this, message);
		} 
		catch(Exception e) {
			return super.crypt(message);
		}
	}

	static void debug(String msg) 
	{
		System.err.println("RSAPublicKey> " + msg);
	}

	public static void main(String argv[]) 
		throws Exception
	{
		java.security.Security.insertProviderAt(new com.solrator.toolkit.security.provider.Entrust(), 1);
		java.security.Security.insertProviderAt(new iaik.security.provider.IAIK(), 2);
		String keyPath = "d:/devel/main/product/server/config/key.der";

		// An optional first argument replaces the default DER key path.
		if (argv.length > 0) {
			keyPath = argv[0];
		}
		iaik.security.rsa.RSAPrivateKey pk;
		pk = (iaik.security.rsa.RSAPrivateKey)com.wm.security.Util.loadRSAPrivateKey(keyPath);
		// The cast of getPublicKey's result below holds because the wrapped private key builds
		// this package's RSAPublicKey from its modulus and public exponent.
		RSAPrivateKey privKey = new RSAPrivateKey(pk);
		RSAPublicKey pubKey = (RSAPublicKey)privKey.getPublicKey();

		BigInteger plaintext = new BigInteger(1, "WEBM is awesome".getBytes());
		// This first round trip runs before the clock starts, so the timed pair below does not
		// include it.
		BigInteger ciphertext = pubKey.crypt(plaintext);
		BigInteger immed = privKey.crypt(ciphertext);

		long start = System.currentTimeMillis();
		ciphertext = pubKey.crypt(plaintext);
		immed = privKey.crypt(ciphertext);
		long hwTime = System.currentTimeMillis(); hwTime -= start;

		// The key loaded from the file, rather than the wrapped copy, drives the comparison run.
		iaik.security.rsa.RSAPublicKey pubK;
		pubK = (iaik.security.rsa.RSAPublicKey)pk.getPublicKey();

		start = System.currentTimeMillis();
		ciphertext = pubK.crypt(plaintext);
		immed = pk.crypt(ciphertext);

		long javaTime = System.currentTimeMillis(); javaTime -= start;
		debug("Encrypt/Decrypt (java) :" + Long.toString(javaTime));
		debug("Encrypt/Decrypt (hw)   :" + Long.toString(hwTime));


		byte message[] = immed.toByteArray();

		debug("Plaintext: " + new String(plaintext.toByteArray()));
		debug("Decrypted: " + new String(message));
	}

}
