package com.wm.security.hw.ncipher;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * This KeyPairGenerator makes RSA key pairs whose keys do their RSA work
 * through the accelerator.
 *
 */
public final class RSAKeyPairGenerator extends KeyPairGeneratorSpi 
{

	public RSAKeyPairGenerator()
		throws NoSuchAlgorithmException, NoSuchProviderException
  {}

	/**
	 * The Entrust RSA KeyPairGenerator that makes the key material; its RSA
	 * keys are wrapped into the key classes of this package.
	 */
	KeyPairGenerator _iaikGenerator = KeyPairGenerator.getInstance("RSA", new com.solrator.toolkit.security.provider.Entrust().getName());

	public void initialize(int keysize, SecureRandom random)
	{
		_iaikGenerator.initialize(keysize, random);
	}

	public void initialize(AlgorithmParameterSpec params, SecureRandom random)
		throws InvalidAlgorithmParameterException
	{
		_iaikGenerator.initialize(params, random);
	}

	/**
	 * Generates a key pair; both keys are of this package, so their crypt
	 * goes to the accelerator.
	 *
	 * @return Returns the key pair.
	 */
	public KeyPair generateKeyPair()
	{
		KeyPair kp = _iaikGenerator.generateKeyPair();
		RSAPrivateKey priv = new RSAPrivateKey((java.security.interfaces.RSAPrivateKey)kp.getPrivate());
		return new KeyPair(priv.getPublicKey(), priv);
	}

}
