/*
 * Holds a serializable object in encrypted form. The constructor serializes the object with Java
 * object streams, encrypts the bytes with an already initialized cipher, and keeps the cipher's
 * algorithm name plus any cipher parameters in encoded form. The getObject methods reverse this in
 * one of two ways: they rebuild a decrypting cipher from the stored names, parameters and a key,
 * or they use a cipher the caller has prepared. Either way, they then decrypt and deserialize.
 */
package javax.crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public class SealedObject implements Serializable {

  private String paramsAlgorithm;

  protected byte[] encodedParams;

  private String algorithm;

  private byte[] encryptedContent;

  public final Object getObject(Key key, String providerName)
      throws InvalidKeyException, NoSuchProviderException, NoSuchAlgorithmException,
      ClassNotFoundException, IOException
  {
    AlgorithmParameters params = null;
    // Parameters are rebuilt only when the sealing cipher had some; otherwise the cipher is
    // initialized from the key alone.
    if (encodedParams != null) {
      if (providerName == null) {
        params = AlgorithmParameters.getInstance(paramsAlgorithm);
      } else {
        params = AlgorithmParameters.getInstance(paramsAlgorithm, providerName);
      }
      params.init(encodedParams);
    }
    try {
      Cipher c;
      if (providerName == null) {
        c = Cipher.getInstance(algorithm);
      } else {
        c = Cipher.getInstance(algorithm, providerName);
      }
      if (params == null) {
        c.init(Cipher.DECRYPT_MODE, key);
      } else {
        c.init(Cipher.DECRYPT_MODE, key, params);
      }
      return getObject(c);
    } catch (IllegalBlockSizeException ex) {
      throw new InvalidKeyException(ex.getMessage());
    } catch (NoSuchPaddingException ex) {
      throw new InvalidKeyException(ex.getMessage());
    } catch (BadPaddingException ex) {
      throw new InvalidKeyException(ex.getMessage());
    } catch (InvalidAlgorithmParameterException ex) {
      throw new InvalidKeyException(ex.getMessage());
    }
  }

  public final Object getObject(Key key)
      throws InvalidKeyException, NoSuchAlgorithmException, ClassNotFoundException, IOException
  {
    try {
      return getObject(key, null);
    } catch (NoSuchProviderException ex) {
      throw new NoSuchAlgorithmException("Algorithm not found");
    }
  }

  /**
   * The cipher must already be set to decrypt with the key and parameters that match the sealing
   * cipher; the decrypted bytes are read back as one serialized object.
   */
  public final Object getObject(Cipher cipher)
      throws BadPaddingException, IllegalBlockSizeException, ClassNotFoundException, IOException
  {
    byte[] decryptedContent = cipher.doFinal(encryptedContent);
    ByteArrayInputStream bais = new ByteArrayInputStream(decryptedContent);
    ObjectInputStream ois = new ObjectInputStream(bais);
    return ois.readObject();
  }

  public final String getAlgorithm() {
    return algorithm;
  }

  protected SealedObject(SealedObject so) {
    // Shares the array references with the source rather than copying them.
    this.encryptedContent = so.encryptedContent;
    this.algorithm = so.algorithm;
    this.encodedParams = so.encodedParams;
    this.paramsAlgorithm = so.paramsAlgorithm;
  }

  public SealedObject(Serializable object, Cipher c)
      throws IllegalBlockSizeException, IOException
  {
    // encode the object
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    ObjectOutputStream oos = new ObjectOutputStream(baos);
    oos.writeObject(object);
    oos.flush();
    oos.close();
    baos.close();

    try {
      encryptedContent = c.doFinal(baos.toByteArray());
    } catch (BadPaddingException ex) {
      throw new IllegalBlockSizeException(ex.toString());
    }
    algorithm = c.getAlgorithm();
    AlgorithmParameters params = c.getParameters();
    if (params != null) {
      encodedParams = params.getEncoded();
      paramsAlgorithm = params.getAlgorithm();
    }
  }

}
