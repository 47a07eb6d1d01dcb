package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.util.ByteArray;

import iaik.security.random.SecRandom;
import iaik.security.rsa.RSAPrivateKey;
import iaik.security.rsa.RSAPublicKey;

import java.math.BigInteger;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;

import javax.crypto.Cipher;

public class RSAKeyPairGenerator extends KeyPairGenerator
  {
	private static final int[] smallPrimes = new int[]
	  { 3, 5, 7, 11,
	    13, 17, 19, 23, 29, 31, 37, 41, 43, 47,
	    53, 59, 61, 67, 71, 73, 79, 83, 89, 97,
	    101, 103, 107, 109, 113, 127, 131, 137,
	    139, 149, 151, 157, 163, 167, 173, 179,
	    181, 191, 193, 199, 211, 223, 227, 229,
	    233, 239, 241, 251, 263, 269, 271, 277,
	    281, 283, 293, 307, 311, 313, 317, 331,
	    337, 349, 353, 359, 367, 373, 379, 383,
	    389, 401, 409, 419, 421, 431, 433, 439,
	    443, 449, 457, 461, 463, 467, 479, 487,
	    491, 499};
    private  static final BigInteger ONE = BigInteger.valueOf((long) 1);
    private static final BigInteger TWO = BigInteger.valueOf(2l);
    private boolean initialized = false;
    private BigInteger publicExponent;
    private SecureRandom random;
    private int keySize;

    private BigInteger generatePrime()
      {
      int halfBits=keySize/2;
      int sizeForLoopOld = (int) Math.floor(5*halfBits);
      int warning;
      int pc;
      if(halfBits>1600) warning=2;
      if(((halfBits>1023)&(halfBits<1601))) pc=3;
      else
        {
        if(((halfBits>767)&(halfBits<1024))) pc=4;
        else
          {
          if(((halfBits>511)&(halfBits<768))) pc=6;
          else pc=13;
          }
        }
      for(;;)
        {
        BigInteger q = new BigInteger(keySize/2, random);
        byte[] p1 = new byte[sizeForLoopOld];
        BigInteger q1= q.setBit(keySize/2-1).setBit(keySize/2-2).setBit(0); // set lsb to 1 also for even n
        if(q1.add(BigInteger.valueOf(4000)).bitLength()>keySize/2) continue;
        for (int j = 0; j < smallPrimes.length;j++)
          {
          int m=q1.mod(BigInteger.valueOf((long) smallPrimes[j])).intValue();
          for(int x=smallPrimes[j]-m;x < p1.length;x+=smallPrimes[j]) p1[x]=1;
          }
        for (int j = 0; j < p1.length; j+=2)
          {
          if (p1[j] == (byte) 0)
            {
            BigInteger n = q1.add(BigInteger.valueOf((long) j));
            if(!n.isProbablePrime(2*pc)) continue;
            return n;
            }
          } // end for
        }
      }

    private boolean isKeyPairBroken(RSAPublicKey pubKey,RSAPrivateKey privKey)
      {
      try
        {
        boolean broken=false;
        if(((pubKey==null)|(privKey==null))) return(true);
        String data="2389429834959435ADDD"; // just a dummy. either same length or shorter than modulus length
        byte[] outData1=new BigInteger(data,16).toByteArray(); // make sure length is absolutely true
        Cipher c=Cipher.getInstance("RSA/1/PKCS1Padding");
        c.init(Cipher.ENCRYPT_MODE,pubKey);
        byte[] outData2=c.doFinal(outData1,0,outData1.length);
  		c.init(Cipher.DECRYPT_MODE,privKey);
		byte[] outData3=c.doFinal(outData2,0,outData2.length);
        ByteArray p1=new ByteArray(outData3);
        if(p1.isEqual(outData1))
          {return(broken);}
        else return(true);
        }
      catch (Exception e)
        {return(true);} // catches private key mismatch = broken
      }

    // ////////////public methods///////////////////////////

    /**
     * Generates a new KeyPair.
     *
     * @return A newly generated key pair.
     */
    public KeyPair generateKeyPair()
      {
      if (!initialized)
        {
        initialize(1024);
        }

      if (keySize < 512) keySize = 512;
      if ((keySize % 2) == 1) keySize++;

      boolean isInvalidKeyPair;
      do
        {
        RSAPublicKey publicKey = null;
        RSAPrivateKey privateKey = null;
        do
          {

          BigInteger p = generatePrime();
          BigInteger q = generatePrime();
          if (p.compareTo(q) < 0)
            {
            BigInteger temp = p;
            p = q;
            q = temp;
            }
          BigInteger pMinusOne = p.subtract(ONE);
          BigInteger qMinusOne = q.subtract(ONE);
          BigInteger z = pMinusOne.multiply(qMinusOne);
          if (publicExponent.gcd(z).compareTo(ONE) != 0)
            {
            continue;
            }
          BigInteger n = p.multiply(q);
          BigInteger d = publicExponent.modInverse(z);
          BigInteger exponent1 = d.mod(pMinusOne);
          BigInteger exponent2 = d.mod(qMinusOne);
          BigInteger coefficient = q.modInverse(p);
          publicKey = new RSAPublicKey(n, publicExponent);
          privateKey = new RSAPrivateKey(n, publicExponent, d, p, q, exponent1, exponent2, coefficient);
          }
        while (false);

        isInvalidKeyPair = isKeyPairBroken(publicKey,privateKey);
        if (!isInvalidKeyPair)
          {
          return new KeyPair(publicKey, privateKey);
          }
        }
      while (true);
      }

    /**
     * Initializes the Key Pair Generator with the given key size and public
     * exponent. Randomness always comes from <code>SecRandom.getDefault()</code>.
     *
     * @param keysize
     *            The size of the key to be generated.
     *
     * @param pubExpBigInteger
     *            The public exponent, or null for 65537.
     *
     * @param rdm
     *            Ignored.
     */
    public void initialize(int keysize, BigInteger pubExpBigInteger, SecureRandom rdm)
    	throws InvalidParameterException
      {
      initialized = true;
      if (pubExpBigInteger == null)
        {
        pubExpBigInteger = BigInteger.valueOf(65537L);
        }
      else
        {
        if ((pubExpBigInteger.mod(TWO)).compareTo(ONE) != 0 && pubExpBigInteger.signum() >= 0)
          {
          throw new InvalidParameterException("Sorry, even public exponents are not supported.");
          }
        }
      random = SecRandom.getDefault();
      keySize = keysize;
      publicExponent = pubExpBigInteger;
      }

    /**
     * Initializes the Key Pair Generator for a certain keysize with the
     * default public exponent.
     *
     * @param keysize
     *            The size of the key to be generated.
     *
     * @param rdm
     *            Ignored.
     */
    public void initialize(int keysize, SecureRandom rdm)
      {
      initialize(keysize, null, null);
      }

    /**
     * Initializes the Key Pair Generator for a certain keysize. The default
     * parameter set is used.
     *
     * @param keysize
     *            The size of the key to be generated.
     */
    public void initialize(int keysize)
      {
      initialize(keysize, null);
      }

    /**
     * Constructs an RSA Key Pair Generator.
     */
    public RSAKeyPairGenerator()
      {
      super("RSA");
      }
  }
