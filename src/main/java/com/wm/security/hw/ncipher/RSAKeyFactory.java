package com.wm.security.hw.ncipher;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

/**
 * This KeyFactory knows how to generate RSA keys.
 *
 */
public final class RSAKeyFactory extends KeyFactorySpi 
{

	final static String 

		INVALID_KEYSPEC = "Invalid KeySpec",
		ONLY_RSA_KEYSPEC = "Only RSA key specs allowed",
		ONLY_RSA_KEYS_TRANSLATED = "Only keys of type RSAPrivate or RSAPublic can be translated"
	;

	public RSAKeyFactory()
		throws NoSuchAlgorithmException, NoSuchProviderException
  {}

	/**
	 * The Entrust RSA KeyFactory that does the actual key work; its RSA
	 * keys are wrapped into the key classes of this package.
	 */
	KeyFactory _iaikFactory = KeyFactory.getInstance("RSA", new com.solrator.toolkit.security.provider.Entrust().getName());

	/**
	 * Generates a private key object from the provided key specification (key material).
	 *
	 * @param         keySpec The specification (key material) of the private key.
	 * @return Returns the private key.
	 *
	 * @exception     java.security.spec.InvalidKeySpecException In case that an
	 * inappropriate key specification is given for this key factory.
	 */ 
	protected PrivateKey engineGeneratePrivate(KeySpec keySpec) 
		throws InvalidKeySpecException 
	{
		PrivateKey k = _iaikFactory.generatePrivate(keySpec);
		if (k instanceof iaik.security.rsa.RSAPrivateKey)
			return new RSAPrivateKey((iaik.security.rsa.RSAPrivateKey)k);
		else
			return k;
	}
    
	/**
	 * Generates a public key object from the provided key specification (key material).
	 *
	 * @param         keySpec The specification (key material) of the public key.
	 *
	 * @return Returns the public key.
	 *
	 * @exception     java.security.spec.InvalidKeySpecException In case that an
	 * inappropriate key specification is given for this key factory.
	 */ 
	protected PublicKey engineGeneratePublic(KeySpec keySpec) 
		throws InvalidKeySpecException
	{
		PublicKey k = _iaikFactory.generatePublic(keySpec);
		if (k instanceof iaik.security.rsa.RSAPublicKey)
			return new RSAPublicKey((iaik.security.rsa.RSAPublicKey)k);
		else
			return k;
	}
    
	/**
	 * Returns a specification (key material) of the given key object in the requested 
	 * format.
	 *
	 * @param         key The key.
	 * @param         keySpec This parameter identifies the specification class in which the key 
	 *                material should be returned.
	 *
	 * @return Returns the specification of the key.
	 *
	 * @exception     java.security.spec.InvalidKeySpecException In case that an
	 *  inappropriate key specification is given for the key (e.g. an unknown
	 *  private key format) or the requested key specification is unknown.
	 */ 
	protected KeySpec engineGetKeySpec(Key key, Class keySpec)
		throws InvalidKeySpecException
	{
		return _iaikFactory.getKeySpec(key, keySpec);
	}
    
	/**
	 * Translates a key object of this factories algorithm, but from a
	 * different underlying provider, into a key object of this factory.
	 *
	 * @param key            The key to translate.
	 *
	 * @return Returns the translated key.
	 *
	 * @exception
	 * java.security.InvalidKeyException If the given key cannot be processed by this factory
	 */
	protected Key engineTranslateKey(Key key) 
		throws InvalidKeyException
	{
		Key k =_iaikFactory.translateKey(key);
		if (k instanceof iaik.security.rsa.RSAPrivateKey)
			return new RSAPrivateKey((iaik.security.rsa.RSAPrivateKey)k);
		else if (k instanceof iaik.security.rsa.RSAPublicKey)
			return new RSAPublicKey((iaik.security.rsa.RSAPublicKey)k);
		else 
			throw new InvalidKeyException(ONLY_RSA_KEYS_TRANSLATED);
	}
    
}
