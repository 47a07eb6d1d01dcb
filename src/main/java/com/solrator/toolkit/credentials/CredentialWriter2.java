/*
 * Builds a password-protected credential profile as INI sections and writes it to an output
 * stream. beginWrite decrypts the password with an RSA private key and derives a protection key, a
 * tamper key and cipher parameters from it through PasswordTokens. It also records the salt,
 * token, key length, algorithm and hash count under "Password Token". After that, each encrypting
 * setter serializes its item and MACs it together with its section and key names using the tamper
 * key. It then encrypts the result with the protection key and stores the PEM-wrapped text under a
 * key prefixed with '&'. commit writes the collected INI to the stream and closes it, so the
 * encrypting setters must run after beginWrite and before commit.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.PasswordException;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.security.provider.AnsiRandom;
import com.solrator.toolkit.security.provider.SeedGenerator;
import com.solrator.toolkit.util.ByteArray;
import com.solrator.toolkit.util.ExtendedHasher;
import com.solrator.toolkit.util.IniFile;
import com.solrator.toolkit.util.MacGenerator;
import com.solrator.toolkit.util.PEMString;
import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.asn1.ASN1;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.security.cipher.SecretKey;
import iaik.security.random.SecRandom;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.Cipher;

/** 
 * Writes credentials in the V2 profile format. It is also the common contract for the other
 * credential writers (PKCS #12, token), which override the operations they carry out.
 */
class CredentialWriter2 extends CredentialStore{

	/**
	 * Cleared by commit before writing, so isOpen reports false from the moment commit starts,
	 * even if the later close fails.
	 */
	private boolean open = true;
	
	// Default number of hash iterations.
	protected static final int DEFAULT_HASH_COUNT = 1000;

	// Default length of a protection key in bits.
	protected static final int DEFAULT_PROTECTION_LEN = 128;

	// Default protection algorithm.
	protected static final String DEFAULT_ALGORITHM = "pbeWithSHA1AndCAST5-CBC";

	// The symmetric keys that protect the profile entries.
	protected SecretKey m_protectionKey;
	
	/**
	 * MAC key, taken from PasswordTokens in beginWrite; encryptEntry and the section MAC setters
	 * use it to tag data.
	 */
	protected SecretKey m_tamperKey;
	
	/**
	 * Cipher parameters that go with m_protectionKey; encryptEntry refuses to run while this, or
	 * either key, is null.
	 */
	protected AlgorithmParameterSpec m_protectionParms;
	
	// Number of hash iterations used for key derivation.
	protected int m_hashCount;	
	
	byte[] scratch;
	
	/**
	 * MAC token computed in beginWrite; setCrc feeds it into the checksum, so setCrc is only
	 * meaningful after beginWrite.
	 */
	protected String m_token;
	/**
	 * Base64 salt that is either taken from the parameter vector or freshly generated in
	 * beginWrite; it feeds key derivation and the checksum.
	 */
	protected String m_salt;
	
	/**
	 * Key length in bits; the constructor sets it from the algorithm name, and beginWrite fills it
	 * only when no algorithm was chosen yet.
	 */
	protected int m_protectionLen;
	/**
	 * PBE algorithm name; it picks the block cipher in encryptEntry and is passed as the MAC
	 * algorithm. Null until the constructor or beginWrite sets it.
	 */
	protected String m_protectionAlg;
	
	/**
	 * Accumulates every section and entry in memory; nothing reaches the stream until commit.
	 */
	protected IniFile m_iniFile = new IniFile();

	/**
	 * Supplied only by the three-argument constructor; commit writes to it and then sets it to
	 * null, so commit works only once.
	 */
	OutputStream outputStream;
	
	/**
	 * These four reader-side hooks do nothing here: the three that return a value return null and
	 * changePin returns without effect, so callers must not rely on them on a writer.
	 */
	Object [] loadKeysForRead(Vector data) throws UserFatalException
	{
		//this is the CR function; not valid for a writer
		return null;
	}
	
	Object [] prepareSigningKey(Vector data, X509Certificate x509) throws UserFatalException
	{
		//this is the CR function; not valid for a writer
		return null;
	}

	KeyPair generateSigningKeyPair(Vector arg1, X509Certificate x509) throws UserFatalException {
		//this is the CR function; not valid for a writer
		return null;
	}

	void changePin(Vector arg1, SecureStringBuffer oldPin, SecureStringBuffer newPin) throws UserFatalException {
		//this is the CR function; not valid for a writer
	}

	/**
	 * Zeroes a sensitive buffer in place; a null buffer is ignored, so the catch blocks can call
	 * it on buffers that were never allocated.
	 */
	private final void wipeBytes(byte[] b)
	{
		if (b == null) {
			return;
		}
		for (int i = 0; i < b.length; i++){
			b[i] = 0;
		}
		b = null;
	}
	
	// should throw same exceptions as Cipher's
	private synchronized SecureStringBuffer decryptWithKey(byte[] encryptedPassword, PrivateKey decryptionKey) throws PasswordException, InvalidKeyException, GeneralSecurityException, NoSuchAlgorithmException
	{
		SecureStringBuffer decryptedPassword = null;		
		Cipher keyCipher;
		
		// RSA decryption with PKCS#1 padding of the password blob passed as element 1 of the
		// beginWrite vector.
		keyCipher = Cipher.getInstance("RSA/2/PKCS1Padding");
		keyCipher.init(Cipher.DECRYPT_MODE, decryptionKey);
		try {
			// The plaintext bytes become characters one to one under ISO-8859-1. Two spellings of
			// the charset name are tried, and the platform default is used only if neither is
			// recognised.
			decryptedPassword = new SecureStringBuffer(new StringBuffer(new String(keyCipher.doFinal(encryptedPassword), "iso_8859-1")));
		}
		catch (java.io.UnsupportedEncodingException e) {
			try {
				decryptedPassword = new SecureStringBuffer(new StringBuffer(new String(keyCipher.doFinal(encryptedPassword), "iso8859-1")));
			}
			catch (java.io.UnsupportedEncodingException e2) {
				decryptedPassword = new SecureStringBuffer(new StringBuffer(new String(keyCipher.doFinal(encryptedPassword))));
			}
		}
		return decryptedPassword;
	}

	/**
	 * Seeds an AnsiRandom from SeedGenerator's strong seed and draws 8 bytes. Base64 turns 8 bytes
	 * into 12 characters, for example 4 characters for each of the first two 3-byte groups plus 4
	 * with one '=' pad for the last 2 bytes.
	 */
	private String generateSalt() throws NoSuchAlgorithmException
	{
		SeedGenerator sg = new SeedGenerator();
		byte [] boutput = new byte[20];
		byte [] seed = sg.getStrongSeed(null);

		SecRandom rand = new AnsiRandom();
		rand.setSeed(seed);
		byte[] salt = new byte[8];        
		rand.nextBytes(salt);
		try {
			return new String(Util.Base64Encode(salt), "iso_8859-1");
		}
		catch (java.io.UnsupportedEncodingException e) {
			try {
				return new String(Util.Base64Encode(salt), "iso8859-1");
			}
			catch (java.io.UnsupportedEncodingException e2) {
				return new String(Util.Base64Encode(salt));
			}
		}
	}


	// MACs and encrypts an entry, returning it as a PEM string
	private synchronized String encryptEntry(byte[] input, String section, String key) throws GeneralSecurityException,InvalidKeyException,NoSuchAlgorithmException, UserFatalException
	{
		String macAlg;
		Cipher encryptCipher;
		
		// macAlg reuses the PBE name: the same string picks the block cipher below and tells
		// MacGenerator how to MAC.
		if (m_protectionAlg == null) {
			throw new UserFatalException("Protection algorithm not set!");
		}

		macAlg = m_protectionAlg;
		if (m_tamperKey == null || m_protectionKey == null || m_protectionParms == null) {
			throw new UserFatalException("The attributes are not set!");
		}

		encryptCipher = null;
		// Only four names are accepted, each mapped to its CBC cipher with PKCS5 padding; any
		// other name raises NoSuchAlgorithmException before any data is touched.
		if (macAlg.equals("pbeWithSHA1AndCAST5-CBC")) {
			encryptCipher = Cipher.getInstance("CAST5/CBC/PKCS5Padding");
		}
		else if (macAlg.equals("pbeWithSHA1AndDES-CBC")) {
			encryptCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		}
		else if (macAlg.equals("pbeWithSHA1AndDES-EDE3-CBC")) {
			encryptCipher = Cipher.getInstance("3DES/CBC/PKCS5Padding");
		}
		else if (macAlg.equals("pbeWithSHA1AndIDEA-CBC")) {
			encryptCipher = Cipher.getInstance("IDEA/CBC/PKCS5Padding");
		}
		else {
			throw new NoSuchAlgorithmException("Unknown algorithm: "
			+ macAlg);
		}
		byte[] contentsBytes = null;
		try {
			// The MAC input is section name, then key name, then data. Lengths come from
			// String.length(), which matches the byte count because ISO-8859-1 has one byte per
			// character; for example "Digital Signature" plus "Key" plus 100 key bytes gives 120
			// bytes.
			contentsBytes = new byte[section.length()+key.length()+input.length];
			System.arraycopy(section.getBytes("iso_8859-1"),0,contentsBytes,0,section.length());
			System.arraycopy(key.getBytes("iso_8859-1"),0,contentsBytes,section.length(),key.length());
			System.arraycopy(input,0,contentsBytes,section.length()+key.length(),input.length);
		}
		catch (java.io.UnsupportedEncodingException e) {
			try {
				contentsBytes = new byte[section.length()+key.length()+input.length];
				System.arraycopy(section.getBytes("iso8859-1"),0,contentsBytes,0,section.length());
				System.arraycopy(key.getBytes("iso8859-1"),0,contentsBytes,section.length(),key.length());
				System.arraycopy(input,0,contentsBytes,section.length()+key.length(),input.length);
			}
			catch (java.io.UnsupportedEncodingException e2) {
				contentsBytes = new byte[section.length()+key.length()+input.length];
				System.arraycopy(section.getBytes(),0,contentsBytes,0,section.length());
				System.arraycopy(key.getBytes(),0,contentsBytes,section.length(),key.length());
				System.arraycopy(input,0,contentsBytes,section.length()+key.length(),input.length);
			}
		}
		// Binding the section and key names into the MAC ties each ciphertext to its INI slot, so
		// an entry moved under another key would not verify.
		byte[] mac = MacGenerator.generate(macAlg,m_tamperKey,contentsBytes);
		// Only the first 8 MAC bytes are kept: 120 content bytes become a 128-byte block before
		// encryption.
		byte[] macEntry = new byte[contentsBytes.length+8];
		System.arraycopy(contentsBytes,0,macEntry,0,contentsBytes.length);
		System.arraycopy(mac,0,macEntry,contentsBytes.length,8);		
		encryptCipher.init(Cipher.ENCRYPT_MODE, m_protectionKey,m_protectionParms);
		String temp = null;
		try {
			temp = new String(Util.Base64Encode(encryptCipher.doFinal(macEntry)), "iso_8859-1");
		}
		catch (java.io.UnsupportedEncodingException e) {
			try {
				temp = new String(Util.Base64Encode(encryptCipher.doFinal(macEntry)), "iso8859-1");
			}
			catch (java.io.UnsupportedEncodingException e2) {
				temp = new String(Util.Base64Encode(encryptCipher.doFinal(macEntry)));
			}
		}
		// The Base64 ciphertext is wrapped by PEMString; that wrapped text is what the setters
		// store.
		PEMString pem = new PEMString(temp);
		temp = pem.getPemString();
		return temp;
	}

	boolean isOpen(){return open;}
	
	synchronized void commit() throws UserFatalException
	{
		open = false;
		// Flushes the whole in-memory INI in one pass. Failures from writeStream are not caught
		// here, while a failed close becomes UserFatalException.
		m_iniFile.writeStream(outputStream);
		try {
			outputStream.close();
			outputStream = null;
		}
		catch (IOException e) {
			throw new UserFatalException("Could not close output stream: " + e.getMessage());
		}
	}
	
	void setName(String distinguishedName)
	{
		m_iniFile.putString("User X.500 Name", "X500name",distinguishedName);
	}

	private void setHashCount(int hashCount)
	{
		m_iniFile.putInt ("Password Token", "HashCount", hashCount);
	}

	private void setProtectionLength(int protectionLength)
	{
		m_iniFile.putInt("Password Token", "Protection", protectionLength);
	}
	
	private void setProtectionAlgorithm(String protectionAlgorithm)
	{
		m_protectionAlg=protectionAlgorithm;
		m_iniFile.putString("Password Token", "MAC Algorithm", protectionAlgorithm);
	}
	
	private void setSalt(String saltValue)
	{
		m_iniFile.putString("Password Token", "SaltValue", saltValue);
	}
	
	/**
	 * Needs beginWrite to have set both keys; called earlier, the first dereference throws
	 * NullPointerException.
	 */
	void destroyKeys()
	{
		m_tamperKey.destroyCriticalData();
		m_protectionKey.destroyCriticalData();
	}

	// should throw same exceptions as Cipher's
	void setPasswordHistory(int length, ByteArray [] passwords) throws UserFatalException
	{
		// Encodes length as 4 big-endian bytes. For 300: j=0 leaves remainder 44, so byte[3]=44;
		// j=1 takes remainder 256, divides by 256, so byte[2]=1; the rest stay 0, giving
		// {0,0,1,44}.
		byte[] historyByte = new byte[4];
		// Convert the length into a byte[]...
		int total = length;
		for(int j=0;j<4;j++){
			int remainder = total%(int)Math.pow(256.0,(double)(j+1));
			total-=remainder;
			double tempByte = (double)remainder/Math.pow(256.0,(double)(j));
			historyByte[3-j] = (byte)(int)tempByte;
		}
		// The plaintext is an ASN.1 SEQUENCE of the count INTEGER followed by a SEQUENCE of one
		// OCTET STRING per stored password, in array order.
		SEQUENCE passwordStructureSequence = new SEQUENCE();
		BigInteger length_integer = new BigInteger(historyByte);
		INTEGER n= new INTEGER(length_integer);
		passwordStructureSequence.addComponent(n);
		SEQUENCE sequence = new SEQUENCE();
		OCTET_STRING s = new OCTET_STRING();

		for(int j=0;j<passwords.length;j++){
			sequence.addComponent(new OCTET_STRING(passwords[j].getArray()));
		}
		passwordStructureSequence.addComponent(sequence);
		
		String passwordHistoryEntry = null;
		try {
			// Any failure, including missing keys, is rethrown as UserFatalException with the
			// cause's message.
			passwordHistoryEntry = encryptEntry(new ASN1(passwordStructureSequence).toByteArray(),"Protected","pwHistory");
		}
		catch(Exception e){
			throw new UserFatalException("Could not set password history token: " + e.getMessage());
		}
		
		m_iniFile.putString("Protected", "&pwHistory", passwordHistoryEntry);
	}
	
	void setOptions(Vector options)
	{
		m_iniFile.putSection("Options", options);
	}
	
	void setHistoryNames(String [] names, int count) throws UserFatalException
	{
		String encryptedEntry = null;
		// Entries are numbered from 1: names[0] becomes "&Name1". count must not exceed
		// names.length, or the array access fails inside the try and surfaces as
		// UserFatalException.
		for(int i=1;i<=count;i++){
			try {
				try {
					encryptedEntry=encryptEntry(names[i-1].getBytes("iso_8859-1"),"Certificate History","Name" + new Integer(i).toString());
				}
				catch (java.io.UnsupportedEncodingException e) {
					try {
						encryptedEntry=encryptEntry(names[i-1].getBytes("iso8859-1"),"Certificate History","Name" + new Integer(i).toString());
					}
					catch (java.io.UnsupportedEncodingException e2) {
						encryptedEntry=encryptEntry(names[i-1].getBytes(),"Certificate History","Name" + new Integer(i).toString());
					}
				}
			}
			catch(Exception e){
				throw new UserFatalException("Could not set certificate history: " + e.getMessage());
			}
			m_iniFile.putString("Certificate History", "&Name" + new Integer(i).toString(), encryptedEntry);
		}
	}

	void setUserCertificate(X509Certificate user) throws CertificateException
	{
		String encryptedEntry = null;
		try {
			// The DER encoding of the certificate is what is encrypted; errors, including calls
			// before beginWrite, become CertificateException.
			encryptedEntry = encryptEntry(user.getEncoded(),"User Certificate","Certificate");
		}
		catch(Exception e){
			throw new CertificateException("Could not set encryption certificate: " + e.getMessage());
		}
		m_iniFile.putString("User Certificate", "&Certificate", encryptedEntry);
	}	
	
	void setSigningCertificate(X509Certificate signing) throws CertificateException
	{
		String encryptedEntry = null;
		try {
			encryptedEntry = encryptEntry(signing.getEncoded(),"Digital Signature","Certificate");
		}
		catch(Exception e){
			throw new CertificateException("Could not set signing certificate: " + e.getMessage());
		}
		m_iniFile.putString("Digital Signature", "&Certificate", encryptedEntry);
	}
	
	void setDecryptionKeys(PrivateKey[] keys, int count) throws KeyException
	{
		String encryptedEntry = "";
		byte[] frontPart = null;
		byte[] backPart = null;
		byte[] hashedKeyBytes = null;
		byte[] keyBytes = null;
		byte[] tempKeyBytes = null;
		
		// Keys are stored as "&Key1" to "&Key<count>", each with its index in the MAC input. A
		// failure on any key stops the loop, so earlier keys stay in the INI and later ones are
		// not written.
		for(int i=0;i<count;i++){
			try {
				// Keys of the provider's own class have their bytes split: the first 17 bytes stay
				// clear and seed the hasher. The rest is XORed with hash output of the same
				// length. For a 100-byte key, 83 bytes are masked and only those 83 bytes are
				// encrypted.
				if(keys[i] instanceof com.solrator.toolkit.security.provider.EntrustPrivateKey ){
					keyBytes = ((com.solrator.toolkit.security.provider.EntrustPrivateKey)keys[i]).getKeyBytes();
					int FRONT_PART_LENGTH = 17;
					frontPart = new byte[FRONT_PART_LENGTH];
					backPart = new byte[keyBytes.length - FRONT_PART_LENGTH];
					System.arraycopy(keyBytes,0,frontPart,0,FRONT_PART_LENGTH);
					System.arraycopy(keyBytes,FRONT_PART_LENGTH,backPart,0,backPart.length);
					
					tempKeyBytes = null;
					int BLOCK_SIZE = 1;
					int mask = 0;
					// Mask the back part with hash output derived from the front part
					ExtendedHasher hasher = new ExtendedHasher();
					hasher.setInput(frontPart);
					hashedKeyBytes = new byte[backPart.length];
					tempKeyBytes = hasher.getOutput(backPart.length,BLOCK_SIZE);	
					for(int j=0;j<backPart.length;j++){
						hashedKeyBytes[j]=(byte)((tempKeyBytes[j] & 0xFF) ^ (backPart[j] & 0xFF));
					}
					// Only the masked back part is encrypted; the 17-byte front part is not
					// written into this entry.
					encryptedEntry = encryptEntry(hashedKeyBytes,"Private Keys","Key" + new Integer(i+1).toString());

					// Every intermediate buffer is zeroed once the entry is encrypted, and the
					// catch block zeroes the same set before rethrowing.
					hasher.wipe();
					hasher = null;
					
					wipeBytes(hashedKeyBytes);
					hashedKeyBytes = null;
					
					wipeBytes(keyBytes);
					keyBytes = null;

					wipeBytes(backPart);
					backPart = null;

					wipeBytes(frontPart);
					frontPart = null;

					wipeBytes(tempKeyBytes);
					tempKeyBytes=null;
				}
				else {
					// Other key types are stored by their standard encoded form without masking.
					encryptedEntry = encryptEntry(keys[i].getEncoded(),"Private Keys","Key" + new Integer(i+1).toString());
				}
			}
			catch(Exception e){
				wipeBytes(hashedKeyBytes);
				hashedKeyBytes = null;
				
				wipeBytes(keyBytes);
				keyBytes = null;
				
				wipeBytes(backPart);
				backPart = null;
				
				wipeBytes(frontPart);
				frontPart = null;
				
				wipeBytes(tempKeyBytes);
				tempKeyBytes = null;		
				throw new KeyException("Could not set encryption key: " + e.getMessage());
			}
			m_iniFile.putString("Private Keys", "&Key" + new Integer(i+1).toString(), encryptedEntry);
		}
	}

	void setKeyCount(int numberOfKeys)
	{
		m_iniFile.putInt("Private Keys", "KeyCount", numberOfKeys);
	}

	void setSigningKey(PrivateKey signingKey) throws KeyException
	{
		String encryptedEntry;
		
		byte[] frontPart = null;
		byte[] backPart = null;
		byte[] hashedKeyBytes = null;
		byte[] keyBytes = null;
		byte[] tempKeyBytes = null;


		encryptedEntry = null;
		try {
			// Same split-and-mask scheme as setDecryptionKeys, but the single result goes to the
			// "Digital Signature" section under "Key".
			if(signingKey instanceof com.solrator.toolkit.security.provider.EntrustPrivateKey ){
			keyBytes = ((com.solrator.toolkit.security.provider.EntrustPrivateKey)signingKey).getKeyBytes();
			int FRONT_PART_LENGTH = 17;
			frontPart = new byte[FRONT_PART_LENGTH];
			backPart = new byte[keyBytes.length - FRONT_PART_LENGTH];
			System.arraycopy(keyBytes,0,frontPart,0,FRONT_PART_LENGTH);
			System.arraycopy(keyBytes,FRONT_PART_LENGTH,backPart,0,backPart.length);
			tempKeyBytes = null;
			int BLOCK_SIZE = 1;
			int mask = 0;
			// Mask the back part with hash output derived from the front part
			ExtendedHasher hasher = new ExtendedHasher();
			hasher.setInput(frontPart);
			hashedKeyBytes = new byte[backPart.length];
			tempKeyBytes = hasher.getOutput(backPart.length,BLOCK_SIZE);	
			for(int j=0;j<backPart.length;j++){
				hashedKeyBytes[j]=(byte)((tempKeyBytes[j] & 0xFF) ^ (backPart[j] & 0xFF));
			}
			encryptedEntry = encryptEntry(hashedKeyBytes,"Digital Signature","Key");
			hasher.wipe();
			hasher = null;
				
			wipeBytes(hashedKeyBytes);
			hashedKeyBytes = null;
			
			wipeBytes(keyBytes);
			keyBytes = null;
				
			wipeBytes(backPart);
			backPart = null;
			
			wipeBytes(frontPart);
			frontPart = null;
			
			wipeBytes(tempKeyBytes);
			tempKeyBytes=null;
			}
			else {
				encryptedEntry = encryptEntry(signingKey.getEncoded(),"Digital Signature","Key");
			}
		}
		catch(Exception e){
			// Clears whatever buffers exist at the point of failure before turning the error into
			// KeyException.
			wipeBytes(hashedKeyBytes);
			hashedKeyBytes = null;
				
			wipeBytes(keyBytes);
			keyBytes = null;
				
			wipeBytes(backPart);
			backPart = null;
			
			wipeBytes(frontPart);
			frontPart = null;
			
			wipeBytes(tempKeyBytes);
			tempKeyBytes = null;
			
			throw new KeyException("Could not set signing key: " + e.getMessage());
		}
		m_iniFile.putString("Digital Signature", "&Key", encryptedEntry);
	}

	void setRootCertificate(X509Certificate rootCertificate) throws CertificateException
	{
		String rootCertificateEntry = null;
		try {
		// Unlike the other setters, the put happens inside the try, so nothing is stored if
		// encryption fails.
		rootCertificateEntry = encryptEntry(rootCertificate.getEncoded(),"ROOT CA","Certificate");
		m_iniFile.putString("ROOT CA", "&Certificate", rootCertificateEntry);
		}
		catch(Exception e){
			throw new CertificateException("Could not set Root CA: " + e.getMessage());
		}
	}
	
	void setCaCertificate(X509Certificate cert) throws CertificateException
	{
		SEQUENCE caSequence = new SEQUENCE();
		String caCertsEntry = null;
		try {
			// The certificate is re-parsed into an ASN.1 object and wrapped in a one-element
			// SEQUENCE. Each call overwrites the single "&Certificate" entry.
			caSequence.addComponent(new ASN1(cert.getEncoded()).toASN1Object());
			caCertsEntry = encryptEntry((new ASN1(caSequence)).toByteArray(),"CA Certificates","Certificate");
		}
		catch(Exception e){
			throw new CertificateException("Could not set CA certificate: " + e.getMessage());
		}
		m_iniFile.putString("CA Certificates", "&Certificate", caCertsEntry);
	}

	void setAuxProfileName(String auxProfileName) throws UserFatalException
	{
		// The MAC text follows the same section, key, value concatenation as encryptEntry, here
		// for section "User X.500 Name" and key "X500name".
		StringBuffer sb = new StringBuffer("User X.500 NameX500name");
		sb.append(auxProfileName);
		String macEntry = PasswordTokens.sectionMac(sb.toString(),m_protectionAlg,m_tamperKey);
		m_iniFile.putString(
			"Password Token",
			"User X.500 Name MAC",
			macEntry);
	}
	
	void setOptionsMac(Vector options) throws UserFatalException
	{
		StringBuffer sb = new StringBuffer("Options");
		String option = null;
		int index;
		// Each option must be a "name=value" String; it contributes name and value with the '='
		// dropped, for example "Timeout=30" adds "Timeout30". An option without '=' makes
		// substring throw StringIndexOutOfBoundsException.
		for(Enumeration e=options.elements();e.hasMoreElements();){
			option = (String)e.nextElement();
			index = option.indexOf("=");
			sb.append(option.substring(0,index));
			sb.append(option.substring(index+1));
		}

		String macEntry = PasswordTokens.sectionMac(sb.toString(),m_protectionAlg,m_tamperKey);
		m_iniFile.putString(
			"Password Token",
			"Options MAC",
			macEntry);
	}

	void setCrc(int caCerts)
	{
		// The checksum covers salt, token, key length, CA certificate count, algorithm and hash
		// count, so it should be set after beginWrite has fixed all of them.
		String crcValue = PasswordTokens.sectionChecksum(m_salt,m_token,m_protectionLen,caCerts,m_protectionAlg,m_hashCount);
		m_iniFile.putString("Password Token","CRC",crcValue);
	}
	
	void setToken(String token)
	{
		m_iniFile.putString(
			"Password Token",
			"Token",
			token);
	}

	void setProfileVersion(int profileVersion)
	{
		m_iniFile.putInt("Password Token", "Profile Version", profileVersion);
	}
	
	void beginWrite(Vector passwordChangeParamsVect, PrivateKey signingKey) throws UserFatalException
	{
		// Element 0 chooses where parameters come from. With 0, the algorithm and length (elements
		// 2, 3), hash count (4) and salt (5) come from the vector. With 1 or 5, defaults and a
		// fresh salt are used. With 3, the current fields are kept. Any other value is rejected.
		int vectorLen = ((Integer)passwordChangeParamsVect.elementAt(0)).intValue();
		if(vectorLen==0){
			// Values chosen in the constructor win: the vector or defaults fill the algorithm only
			// if it is still null, and the hash count only if it is still 0.
			if(m_protectionAlg==null){
				m_protectionAlg= (String)passwordChangeParamsVect.elementAt(2);
				m_protectionLen = ((Integer)passwordChangeParamsVect.elementAt(3)).intValue();
			}
			if(m_hashCount==0){
				m_hashCount = ((Integer)passwordChangeParamsVect.elementAt(4)).intValue();
			}
			m_salt = (String)passwordChangeParamsVect.elementAt(5);
		}
		else if(vectorLen==1 || vectorLen==5){
			if(m_protectionAlg==null){
				m_protectionAlg = DEFAULT_ALGORITHM;
				m_protectionLen = DEFAULT_PROTECTION_LEN;
			}
			if(m_hashCount==0){
				m_hashCount = DEFAULT_HASH_COUNT;
			}
			try {
				m_salt = generateSalt();
			}
			catch(NoSuchAlgorithmException e){
				throw new UserFatalException("Could not generate salt: " + e.getMessage());
			}
		}
		else if(vectorLen!=3) {
			throw new UserFatalException("Credentials read with the used CredentialReader can't be written with that CredentialWriter!");
		}
		// Element 1 holds the RSA-encrypted password, which is decrypted with signingKey whatever
		// element 0 says.
		byte[] encryptedPassword = (byte[])passwordChangeParamsVect.elementAt(1);
		SecureStringBuffer decryptedPassword = null;
		try {
			decryptedPassword = decryptWithKey(encryptedPassword, signingKey);
		}
		catch (Exception e)
		{
			throw new UserFatalException("Could not decrypt password: " + e.getMessage());
		}
		try {
			// Keys are fetched from PasswordTokens right after deriveSectionKeys, using the same salt,
			// length, count and algorithm that are written below.
			PasswordTokens.deriveSectionKeys(decryptedPassword, m_salt, m_protectionLen, m_hashCount, m_protectionAlg);
			m_protectionKey = PasswordTokens.getProtectionKey();
			m_tamperKey = PasswordTokens.getTamperKey();
			m_protectionParms = PasswordTokens.getProtectionParms();
		}
		catch(NoSuchAlgorithmException e){
			// The decrypted password is wiped here on failure.
			decryptedPassword.wipe();
			throw new UserFatalException("Could not generate symmetric keys: " + e.getMessage());
		}
		
		
		// The values written below must equal those used for derivation, or a reader deriving keys
		// from this section would get different keys.
		setSalt(m_salt);

		m_token = PasswordTokens.computeSectionMac(m_protectionAlg,m_protectionKey,m_protectionParms);
		setToken(m_token);
		
		setProtectionLength(m_protectionLen);
		setProtectionAlgorithm(m_protectionAlg);         
		setHashCount(m_hashCount);
	}
	
	/**
	 * Validates the password against the user's password rules.
	 * @param user ToolKit User object
	 * @param password the password to be validated
	 */
	void checkPassword(User user, SecureStringBuffer password) throws CertificateException, UserBadPasswordException
	{
		// Delegates to the user's client-settings rule tester, which signals a rejected password
		// through its own exceptions.
		user.getClientSettings().getPasswordRuleTester().validatePassword(password);
	}

	/**
	 * For the writers that keep their own state and write elsewhere.
	 */
	CredentialWriter2()
	{
	}

	/**
	 * CredentialWriter2 constructor
	 * @param algorithm the pbe algorithm to use
	 * @param hashCount the hashcount to use
	 * @throws NoSuchAlgorithmException if the algorithm is not supported
	 * @throws UserFatalException if the hash count is out of range
	 */
	public CredentialWriter2(String algorithm, int hashCount) throws NoSuchAlgorithmException,UserFatalException
	{
		if(algorithm!=null){
			m_protectionAlg= algorithm;
			// Known names set the key length: CAST5 and IDEA 128, DES 64, DES-EDE3 192 bits. An
			// unknown name leaves the length at 0, which triggers the exception below.
			if(algorithm.equals("pbeWithSHA1AndCAST5-CBC")){
				m_protectionLen = 128;
			}
			if(algorithm.equals("pbeWithSHA1AndDES-CBC")){
				m_protectionLen = 64;
			}
			if(algorithm.equals("pbeWithSHA1AndDES-EDE3-CBC")){
				m_protectionLen = 192;
			}
			if(algorithm.equals("pbeWithSHA1AndIDEA-CBC")){
				m_protectionLen = 128;
			}
			if(m_protectionLen==0){
				throw new NoSuchAlgorithmException("Invalid algorithm: " + algorithm);
			}
		}
		// Zero means unset and is filled later by beginWrite. Otherwise the count must lie in 1000
		// to 10000 inclusive, so 999 or 10001 is rejected.
		if(hashCount != 0){
			if(hashCount<1000||hashCount>10000) {
				throw new UserFatalException("Invalid hashCount: " + hashCount);
			}
			m_hashCount = hashCount;
		}
	}

	/**
	 * CredentialWriter2 constructor
	 * @param credentialStream the output stream to eventually write credentials to
	 * @param algorithm the pbe algorithm to use
	 * @param hashCount the hashcount to use
	 * @throws NoSuchAlgorithmException if the algorithm is not supported
	 * @throws UserFatalException if the hash count is out of range
	 */
	CredentialWriter2(OutputStream credentialStream, String algorithm, int hashCount) throws  NoSuchAlgorithmException, UserFatalException
	{
		// Validates algorithm and hash count before keeping the stream; if validation throws, no
		// stream is stored.
		this(algorithm,hashCount);
		outputStream = credentialStream;
	}

}
