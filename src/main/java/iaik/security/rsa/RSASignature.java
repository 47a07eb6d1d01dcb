package iaik.security.rsa;

import iaik.asn1.ASN1;
import iaik.asn1.ConstructedType;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.CryptoUtils;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import javax.crypto.Cipher;

/**
 * Signs by RSA-encrypting the encoded DigestInfo (digest AlgorithmID plus hash) with the private
 * key under PKCS#1 padding. Subclasses supply the digest.
 */
public abstract class RSASignature extends Signature {

  private Cipher cipher;
  private AlgorithmID algorithmId;
  protected MessageDigest hash;

  /**
   * Parameters are not supported, so both parameter methods always throw.
   */
  protected Object engineGetParameter(String param)
    throws InvalidParameterException
  {
    throw new InvalidParameterException("Method not supported!");
  }
 
  protected void engineSetParameter(String param, Object value)
    throws InvalidParameterException
  {
    throw new InvalidParameterException("Method not supported!");
  }

  protected void engineUpdate(byte [] data, int offset, int length)  {
    hash.update(data, offset, length);
  }

  protected void engineUpdate(byte data) {
    hash.update(data);
  }

  protected boolean engineVerify(byte[] signature) throws SignatureException {
    // digest() also resets the hash, so the next signature starts from empty data even if
    // decryption below fails.
    byte[] alreadyHashedData = hash.digest();
    byte[] digestInfoEncoded;
    try {
      // Decrypting with the public key recovers the DigestInfo bytes the signer encrypted. Any
      // failure here is reported as an unusable signature.
      digestInfoEncoded = cipher.doFinal(signature);
    }
    catch (Exception e) {
      throw new SignatureException("Signature decryption error: "+ e.toString()); 
      // throw here, no real signature, maybe some random data
    }
    try {
      // the decoded signature must be DigestInfo ASN.1 structure
      ASN1 digestInfo = new ASN1(digestInfoEncoded);
      AlgorithmID sigAlgId = new AlgorithmID(digestInfo.getComponentAt(0));
      // Checked first so that a signature made with another digest gets its own error instead of
      // plain false.
      if (!algorithmId.equals(sigAlgId)) {
        throw new SignatureException ("Signature AlgorithmID mismatch!");
        // throw here, wrong data structure
      }
      // data structure correct
      // build the expected DigestInfo for our hash and compare the encodings
      ConstructedType expectedDigestInfo = new SEQUENCE();
      expectedDigestInfo.addComponent(algorithmId.toASN1Object());
      expectedDigestInfo.addComponent(new OCTET_STRING(alreadyHashedData));
      byte[] expectedEncoded = new ASN1(expectedDigestInfo).toByteArray();
      // The whole encoding is compared, not only the hash, so extra or differently encoded content
      // yields false.
      return CryptoUtils.equalsBlock(expectedEncoded, digestInfoEncoded);      
    } catch (SignatureException se) {
      // Rethrown unchanged so the mismatch message is not rewrapped as an ASN.1 format error
      // below.
      throw se;
    }
    catch (Exception e) {
      throw new SignatureException("Signature ASN.1 format error: "+e.toString());
    }
  }

  protected byte[] engineSign() throws SignatureException  {
    // hash the data
    byte[] alreadyHashedData = hash.digest();
    // generate the DigestInfo ASN.1 structure for the hash value
    ConstructedType digestInfo = new SEQUENCE();
    // engineVerify rebuilds this same structure. Both must stay identical, or signatures made here
    // will fail to verify.
    digestInfo.addComponent(algorithmId.toASN1Object());
    digestInfo.addComponent(new OCTET_STRING(alreadyHashedData));

    // encode and sign the DigestInfo structure
    try {
      return cipher.doFinal(new ASN1(digestInfo).toByteArray());
    }
    catch (Exception e) {
      throw new SignatureException("Signing error: "+e.toString());
    }
  }

  /**
   * A new cipher is created on every init, so switching between signing and verifying replaces the
   * previous key and mode.
   */
  protected void engineInitSign(PrivateKey key) throws InvalidKeyException  {
    try { 
      // Create the cipher to be used
      cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      // Initialize the cipher.
      // will throw an InvalidKeyException, if key is not an appropriate RSA key
      cipher.init(Cipher.ENCRYPT_MODE, key);
    } catch (InvalidKeyException ike) {
      // Key errors keep their original type. Any other failure, such as no RSA cipher being
      // available, becomes an InvalidKeyException.
      throw ike;
    } catch (Exception e) {
      throw new InvalidKeyException("InitSign error: "+e.toString()); 
    }
  }

  protected void engineInitVerify(PublicKey key) throws InvalidKeyException  {
    try {
      // Create the cipher to be used.
      cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      // Initialize the cipher.
      // will throw an InvalidKeyException, if key is not an appropriate RSA key
      cipher.init(Cipher.DECRYPT_MODE, key);
    } catch (InvalidKeyException ike) {
      throw ike;
    } catch (Exception e) {
      throw new InvalidKeyException("InitVerify error: "+e.toString()); 
    }
  }

  protected RSASignature(AlgorithmID digestAlgId, MessageDigest digest) {
    // The algorithm name is the digest name followed by "withRSA".
    super(digestAlgId.getName()+"withRSA");
    algorithmId = digestAlgId;
    hash = digest;
  }
}
