/*
 * Implements an RSA CipherSpi that sends work to a PKCS#11 token when initialized with a
 * TokenRSAPrivateKey and otherwise delegates to a software RSA cipher. On the token path, update
 * calls only collect input in tokenBuffer. The final call hands the whole buffer to the token,
 * signing in ENCRYPT_MODE and decrypting in any other mode. engineInit must run first, and each
 * call clears the previous token key and buffer. Parameter, IV, size, padding and mode calls
 * always go to the software cipher.
 */
package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.credentials.TokenRSAPrivateKey;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.JNIPKCS11;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

public class RSAPKCS11 extends CipherSpi
  {
  int operationMode;
  private RSA softwareRSA;
 private TokenRSAPrivateKey tokenKey;
 /**
  * Collects input across update calls on the token path; emptied on init and at each final call.
  */
 private ByteArrayOutputStream tokenBuffer=new ByteArrayOutputStream();
 

  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
      throws ShortBufferException, IllegalBlockSizeException,
      BadPaddingException
    {
    if(tokenKey!=null)
      {
      // The token result is computed and the buffer emptied before the output space is checked, so
      // after a ShortBufferException the input must be supplied again.
      byte[] result=engineDoFinal(input, inputOffset, inputLen);
      if(output.length-outputOffset<result.length) throw new ShortBufferException("Output buffer too short.");
      System.arraycopy(result,0,output,outputOffset,result.length);
      return result.length;
      }
    return (this.softwareRSA.engineDoFinal(input, inputOffset, inputLen, output, outputOffset));
    }

  public synchronized byte[] engineDoFinal(byte[] input, int off, int len)
      throws BadPaddingException, IllegalBlockSizeException
    {
    if(tokenKey==null)
      {
      	return softwareRSA.engineDoFinal(input, off, len);
      }
    byte[] returnData = null;
    if(input!=null && off+len>input.length) throw new IllegalBlockSizeException("Input length exceeds size of input buffer.");
    JNIPKCS11 pkcs11=tokenKey.getPKCS11LibraryConnection().getJNIPKCS11();
	long session=tokenKey.getSession();
    long HObject=tokenKey.getObjectHandle();
    if(input!=null) tokenBuffer.write(input,off,len);
    byte[] toBeProcessed=tokenBuffer.toByteArray();
    // Resetting before the token call leaves the buffer empty for the next operation even if that
    // call throws.
    tokenBuffer.reset();
    if(this.operationMode==Cipher.ENCRYPT_MODE)
      {
      UserFatalException nsae = null;
      try
        {
        pkcs11.signInit(session,0L,HObject);
        returnData=pkcs11.sign(session,toBeProcessed);
        } catch (UserFatalException e)
        {
        // The checked UserFatalException becomes an unchecked RuntimeException carrying only its
        // message, not the original cause.
        throw new RuntimeException("Signing failed: "+e.getMessage());
        }
      }
    else
      {
      UserFatalException nsae = null;
      try
        {
        pkcs11.decryptInit(session,0L,HObject);
        returnData=pkcs11.decrypt(session,toBeProcessed);
      } catch (UserFatalException e)
        {
        throw new RuntimeException("Decryption failed: "+e.getMessage());
      }
      }
    return returnData;
    }

  protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
      throws ShortBufferException
    {
    if(tokenKey!=null)
      {
      tokenBuffer.write(input, inputOffset, inputLen);
      // Nothing is produced until the final call, so zero bytes are reported as written.
      return 0;
      }
    return (this.softwareRSA.engineUpdate(input, inputOffset, inputLen, output, outputOffset));
    }

  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
    {
    if(tokenKey!=null)
      {
      tokenBuffer.write(input, inputOffset, inputLen);
      return new byte[0];
      }
    return this.softwareRSA.engineUpdate(input, inputOffset, inputLen);
    }

  public void engineInit(int opmode, java.security.Key key, AlgorithmParameters params, SecureRandom rdm)
      throws InvalidKeyException
    {
    this.engineInit(opmode, key, rdm);
    }

  public void engineInit(int opmode, java.security.Key key, AlgorithmParameterSpec spec,
      SecureRandom rdm) throws InvalidKeyException
    {
    this.engineInit(opmode, key, rdm);
    }

  public void engineInit(int opmode, Key key, SecureRandom rdm) throws InvalidKeyException
    {
    // Clearing first means re-initializing with a software key drops an earlier token key rather
    // than routing later calls to it.
    this.tokenKey=null;
    this.tokenBuffer.reset();
    if(!(key instanceof  TokenRSAPrivateKey))
      {
      this.softwareRSA.engineInit(opmode, key, rdm);
      return;
      }
    operationMode=opmode;
    tokenKey=(TokenRSAPrivateKey)key;
    }

  protected AlgorithmParameters engineGetParameters()
    {
    return this.softwareRSA.engineGetParameters();
    }

  protected byte[] engineGetIV()
    {
    return this.softwareRSA.engineGetIV();
    }

  protected int engineGetOutputSize(int inputLen)
    {
    return this.softwareRSA.engineGetOutputSize(inputLen);
    }

  protected int engineGetBlockSize()
    {
    return this.softwareRSA.engineGetBlockSize();
    }

  /**
   * Padding only configures the software cipher; the token path passes its buffered data to the
   * token unchanged.
   */
  public void engineSetPadding(String padding) throws NoSuchPaddingException
    {
    this.softwareRSA.engineSetPadding(padding);
    }

  public void engineSetMode(String mode) throws NoSuchAlgorithmException
    {
    this.softwareRSA.engineSetMode(mode);
    }

  public RSAPKCS11()
    {
    softwareRSA=new RSA();
    }
  }
