package com.wm.security.hw.ncipher;

import iaik.asn1.ASN1Object;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.spec.RSAPrivateKeySpec;

/**
 * A private key class for RSA.<br>
 *
 */
public class RSAPrivateKey extends iaik.security.rsa.RSAPrivateKey 
{

	final static boolean DEBUG = false;

	final static BigInteger ZERO = BigInteger.valueOf(0L);

	private int version = 0;

	protected RSAPrivateKey()
	{}

	/**
	 * Parses this RSAPrivateKey from the given ASN.1 object.<br>
	 *
	 * privateKeyASN is an OCTET STRING containing a DER encoded value of:<br>
	 *		RSAPrivateKey ::= SEQUENCE {<br>
	 *				version Version,<br>
	 *				modulus INTEGER, -- n<br>
	 *				publicExponent INTEGER, -- e<br>
	 *				privateExponent INTEGER, -- d<br>
	 *				prime1 INTEGER, -- p<br>
	 *				prime2 INTEGER, -- q<br>
	 *				exponent1 INTEGER, -- d mod (p-1)<br>
	 *				exponent2 INTEGER, -- d mod (q-1)<br>
	 *				coefficient INTEGER -- (inverse of q) mod p<br>
	 *	}	<br>
	 *
	 * @param privateKeyASN The ASN1object of the private key.
	 *
	 * @exception java.security.InvalidKeyException if key cannot be parsed.
	 */
	public RSAPrivateKey(ASN1Object privateKeyASN) 
		throws InvalidKeyException
	{
		super(privateKeyASN);
	}

	/**
	 * Constructs an RSA private key from ASN.1 encoded input stream.<br>
	 *
	 * The input stream contains a DER encoded ASN.1 value of following named structure:<br>
	 *
	 *		RSAPrivateKey ::= SEQUENCE {<br>
	 *				version Version,<br>
	 *				modulus INTEGER, -- n<br>
	 *				publicExponent INTEGER, -- e<br>
	 *				privateExponent INTEGER, -- d<br>
	 *				prime1 INTEGER, -- p<br>
	 *				prime2 INTEGER, -- q<br>
	 *				exponent1 INTEGER, -- d mod (p-1)<br>
	 *				exponent2 INTEGER, -- d mod (q-1)<br>
	 *				coefficient INTEGER -- (inverse of q) mod p<br>
	 *	}	<br>
	 *
	 * @param privateKeyStream The input stream with ASN.1 representation of this private key.
	 *
	 * @exception java.io.IOException if on reading from input stream an error occurs.
	 * @exception java.security.InvalidKeyException if key cannot be parsed.
	 */
	public RSAPrivateKey(InputStream privateKeyStream)
		throws IOException, InvalidKeyException
	{

		super(privateKeyStream);

	}

 /**
  * Construct an RSA private key with specified modulus and private exponents.<br>
  * All other private (CRT parameter) components are left unspecified.
	*
	* @param modulus The modulus <i>n</i>.
	* @param privateExponent The private exponent <i>d</i>.
	*/
	public RSAPrivateKey(BigInteger modulus, BigInteger privateExponent)
	{
		this(modulus, ZERO, privateExponent, ZERO, ZERO, ZERO, ZERO, ZERO);
	}

 /**
  * Construct an RSA private key with specified modulus, public, 
	* private and CRT parameter exponents.
	*
	* @param modulus The modulus <i>n</i>.
	* @param publicExponent The public exponent <i>e</i>.
	* @param privateExponent The private exponent <i>d</i>.
	* @param primeP The prime factor <i>p</i> of the modulus <i>n</i>.
	* @param primeQ The prime factor <i>q</i> of the modulus <i>n</i>.
	* @param primeExponentP The CRT exponent of the prime <i>p</i>.
	* @param primeExponentQ The CRT exponent of the prime <i>q</i>.
	* @param crtCoefficient The CRT coefficient is the inverse of <i>q mod p</i>.
	*/
	public RSAPrivateKey(BigInteger modulus, BigInteger publicExponent, 
		BigInteger privateExponent, BigInteger primeP, BigInteger primeQ, 
		BigInteger primeExponentP, BigInteger primeExponentQ, BigInteger crtCoefficient)
	{
		super(modulus, publicExponent, privateExponent, primeP, primeQ, primeExponentP, primeExponentQ, crtCoefficient);
	}

	public RSAPrivateKey(final java.security.interfaces.RSAPrivateKey rsaSecKey) 
	{
		super(rsaSecKey);
	}

	public RSAPrivateKey(final RSAPrivateKeySpec rsaSecKeySpec)
	{
		super(rsaSecKeySpec);
	}
	
	public RSAPrivateKey(byte[] pk) 
		throws InvalidKeyException
	{
		super(pk);
	}

	public Object clone() 
	{
		return new RSAPrivateKey(this);
	}

	/**
	 * Decrypt the given message block.
	 * @param message The encrypted message block.
	 * @return C := message<sup>d</sup> mod n, the decrypted message block.
	 */
	public BigInteger crypt(BigInteger message) 
	{
		try {
			return Util.crypt(this, message);
		} 
		catch(Exception e) {
			return super.crypt(message);
		}
	}

	static void debug(String msg) 
	{
		System.err.println("RSAPrivateKey> " + msg);
	}

	public PublicKey getPublicKey() 
	{
		return new com.wm.security.hw.ncipher.RSAPublicKey(getModulus(), getPublicExponent());
	}

	public static void main(String argv[]) 
		throws Exception
	{
		java.security.Security.insertProviderAt(new com.solrator.toolkit.security.provider.Entrust(), 1);
		java.security.Security.insertProviderAt(new iaik.security.provider.IAIK(), 2);

		String keyPath = "d:/devel/main/product/server/config/key.der";
		iaik.security.rsa.RSAPrivateKey pk;
		pk = (iaik.security.rsa.RSAPrivateKey)com.wm.security.Util.loadRSAPrivateKey(keyPath);
		RSAPrivateKey privKey = new RSAPrivateKey(pk);
		pk = privKey;
		RSAPublicKey pubKey = (RSAPublicKey)privKey.getPublicKey();

		BigInteger plaintext = new BigInteger(1, "WEBM is awesome".getBytes());
		BigInteger ciphertext = pubKey.crypt(plaintext);
		BigInteger immed = privKey.crypt(ciphertext);
		byte message[] = immed.toByteArray();

		debug("Plaintext: " + new String(plaintext.toByteArray()));
		debug("Decrypted: " + new String(message));
	}

}
