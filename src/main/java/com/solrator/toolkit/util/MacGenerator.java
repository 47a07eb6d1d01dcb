package com.solrator.toolkit.util;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * The MacGenerator class is used to generate MAC using a key, key algorithm, and input stucture.
 * The MAC is the last block of the CBC encryption of the zero-padded input
 * using the cipher named by the keyAlg and the key.
 */
public class MacGenerator
{

									
//---------------------------- CONSTANTS ----------------------------//

	public static final String ALG_STRING_IDEA = "pbeWithSHA1AndIDEA-CBC"; 

	public static final String ALG_STRING_3DES = "pbeWithSHA1AndDES-EDE3-CBC";

	public static final String ALG_STRING_DES = "pbeWithSHA1AndDES-CBC";

	public static final String ALG_STRING_CAST = "pbeWithSHA1AndCAST5-CBC";

//--------------------------- VARIABLES -----------------------------//	

	/**
	 * Cipher block size in bytes
	 */

	private static final int BLOCK = 8;

//----------------------- PRIVATE METHODS ---------------------------//	

	// This method will check the block size and pad incomplete blocks.
	private static synchronized byte[] padToBlockSize( byte[] in )
	{
		int padSize = BLOCK - (in.length % BLOCK);
		if (padSize == BLOCK && in.length > 0)
		{
			return in;
		}
		int totalSize = in.length + padSize;
		byte[] out = new byte[totalSize];
		System.arraycopy(in, 0, out, 0, in.length);
		for (int i = 0; i < padSize; i++)
		{
			out[in.length + i] = 0;
		}
		return out;
	}  


//-------------------------- ACCESSORS ------------------------------//


	/**
	 * This method is used to generate a MAC using a key, a key algorithm, and an input block.
	 * The MAC is the last block of the CBC encryption of the zero-padded input
	 * using the cipher named by the keyAlg, the key and an all-zero IV.
	 */
	public static synchronized byte[] generate( String keyAlg, Key key, byte[] input ) 
		throws	ShortBufferException, 
				InvalidKeyException, 
				InvalidAlgorithmParameterException, 
				NoSuchPaddingException, 
				NoSuchAlgorithmException
	{
		byte iv[] = new byte[BLOCK];
		for (int i = 0; i < BLOCK; i++)
		{
			iv[i] = 0;
		}

		AlgorithmParameterSpec ivspec = null;
		if (keyAlg.equals(ALG_STRING_CAST))
		{
			ivspec = new IvParameterSpec(iv);
		}
		else	if (keyAlg.equals(ALG_STRING_DES))
		{
			ivspec = new IvParameterSpec(iv);
		}
		else	if (keyAlg.equals(ALG_STRING_3DES))
		{
			ivspec = new IvParameterSpec(iv);
		}
		else	if (keyAlg.equals(ALG_STRING_IDEA))
		{
			ivspec = new IvParameterSpec(iv);
		}
		else
		{
			throw new NoSuchAlgorithmException("Unknown algortithm: " + keyAlg);
		}
		return generate(keyAlg, key, input, ivspec);
		
	}
	
	public static synchronized byte[] generate( String keyAlg, Key key, byte[] input, AlgorithmParameterSpec ivspec ) 
		throws	ShortBufferException, 
				InvalidKeyException, 
				InvalidAlgorithmParameterException, 
				NoSuchAlgorithmException, 
				NoSuchPaddingException
	{
		Cipher cipher = null;
		if (keyAlg.equals(ALG_STRING_CAST))
		{
			cipher = Cipher.getInstance("CAST5/CBC/NoPadding");
		}
		else	if (keyAlg.equals(ALG_STRING_DES))
		{
			cipher = Cipher.getInstance("DES/CBC/NoPadding");
		}
		else	if (keyAlg.equals(ALG_STRING_3DES))
		{
			cipher = Cipher.getInstance("3DES/CBC/NoPadding");
		}
		else	if (keyAlg.equals(ALG_STRING_IDEA))
		{
			cipher = Cipher.getInstance("IDEA/CBC/NoPadding");
		}
		else
		{
			throw new NoSuchAlgorithmException("Unknown algortithm: " + keyAlg);
		}
		byte[] paddedinput = padToBlockSize(input);
		cipher.init(Cipher.ENCRYPT_MODE, key, ivspec);
		byte[] temp = new byte[BLOCK];
		int len = BLOCK;
		for (int i = 0; i < paddedinput.length; i += len)
		{
			cipher.update(paddedinput, i, len, temp, 0);
		}
		return temp;
	}

}
