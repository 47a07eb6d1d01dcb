/*
 * Registers three providers, loads an RSA private key, translates it through the highest-priority
 * RSA KeyFactory, and prints the result of public-key encryption followed by private-key
 * decryption.
 */
package com.wm.security.hw.ncipher;

import java.math.BigInteger;

public class Test {

	public static void main(String argv[]) 
		throws Exception
	{
		java.security.Security.insertProviderAt(new com.solrator.toolkit.security.provider.Entrust(), 1);
		java.security.Security.insertProviderAt(new iaik.security.provider.IAIK(), 2);
		// Inserted at position 1 after the other two, this provider moves ahead of both, so the
		// RSA KeyFactory lookup below tries it first.
		java.security.Security.insertProviderAt(new com.wm.security.hw.ncipher.webMethodsHW(), 1);

		String keyPath = "d:/devel/main/product/server/config/key.der";
		if (argv.length > 0) keyPath = argv[0];
		java.security.KeyFactory factory = java.security.KeyFactory.getInstance("RSA");
 	  RSAPrivateKey privKey = 
			(RSAPrivateKey)factory.translateKey(com.wm.security.Util.loadRSAPrivateKey(keyPath));
		RSAPublicKey pubKey = (RSAPublicKey)privKey.getPublicKey();

		byte plaintext[] = "WEBM is awesome!".getBytes();
		
		BigInteger message = new BigInteger(1, plaintext);
		BigInteger encrypted = pubKey.crypt(message);
		BigInteger decrypted = privKey.crypt(encrypted);
		System.out.println(new String(decrypted.toByteArray()));
	}
	
}
