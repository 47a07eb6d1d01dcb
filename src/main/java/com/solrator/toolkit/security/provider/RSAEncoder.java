/*
 * Pads and unpads byte blocks to a fixed key length for RSA in four block types chosen by an
 * integer. Type 0 left-pads with zeros, 1 fills with 0xFF, 2 fills with nonzero random bytes, and
 * 3 applies OAEP with SHA-1 and an MGF1 mask built from repeated digests. encodeBlock and
 * decodeBlock are the only non-private entry points, and each dispatches to the matching helper.
 * The helpers share the static prefix and zero-byte arrays and the fixed 20-byte hash length.
 * Decoding with type -1 tries OAEP first and falls back to the type named by the block's first
 * byte.
 */
package com.solrator.toolkit.security.provider;

import iaik.security.random.SecRandom;
import iaik.utils.CryptoUtils;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;

public class RSAEncoder 
{
	
  	private static byte[] blockType2Prefix = new byte[] { 0x02 };
  	/**
  	 * Besides leading type 1 blocks, this array is the 0x01 separator that oaepEncode writes in
  	 * front of the message in the OAEP data block.
  	 */
  	private static byte[] blockType1Prefix = new byte[] { 0x01 };
  	/**
  	 * Written as the separator after the padding, and compared against in padType2 to reject
  	 * random bytes that are zero.
  	 */
  	private static byte[] zeroByte = new byte[1]; // variable will be filled
                                                // with 0s

	private static int hashLength=20;// SHA-1 (hard code it because we always use
                                  // SHA-1)

  	private static byte[] xorBlocks(byte[] first, byte[] second)
  	{
    	// The result takes the length of first, so both arrays must be equal length; every caller
    	// here pairs a block with a mask generated at that block's length.
    	byte[] result = new byte[first.length];
    	CryptoUtils.xorBlock(first, second, result);
    	return result;
  	}

  	/**
  	 * Writes value big-endian into a number-byte array, filling from the last index: value 258
  	 * with number 4 gives {0,0,1,2}. Bytes beyond number are dropped, and zero or negative values
  	 * leave the array all zeros.
  	 */
  	private static byte[] integerToBytes(int value, int number)
  	{
    	int i = value;
    	byte[] n1 = new byte[number];
    	while ((i > 0) && (number > 0))
    	{
      		number--;
      		int bt = i % 256;
      		i = i / 256;
      		n1[(number)] = (byte) bt;
    	}
    	return n1;
  	}

  	/**
  	 * Builds the mask by hashing the seed followed by a 4-byte counter for counters 0 to m-1,
  	 * joining the 20-byte digests and cutting the result to masklen.
  	 */
  	private static byte[] mgf1(byte[] Seed, int masklen, MessageDigest hash)
      	throws BadPaddingException
  	{
    	// m is masklen divided by the digest length, rounded up: masklen 108 gives 5 remainder 8,
    	// so m becomes 6, T holds 120 bytes and the last 12 are dropped at the end.
    	int m = masklen / hashLength;//20
    	if (masklen % hashLength != 0)
      	{m++;}
    	byte[] T = new byte[hashLength * m];// length (hLen * m) integer.toOctetString
      	                                    // 0<=i!=m
    	byte Cin[] = new byte[Seed.length + 4];
    	// The seed stays fixed at the front of Cin; only the four counter bytes after it are
    	// overwritten on each pass, so one buffer serves every digest.
    	System.arraycopy(Seed, 0, Cin, 0, Seed.length);//seed full
    	
    	byte[] Hashbuffer = new byte[hashLength];//20byte pad

    	for (int i = 0; i < m; i++)
    	{
      		byte[] C = integerToBytes(i, 4);
      		// remember here i init'd to 0 so use i to change
      		// as per spec (that was i-1)
      		System.arraycopy(C, 0, Cin, Seed.length, 4);
      		hash.reset();
      		byte[] hash1 = hash.digest(Cin); // t=t+hash1
      		// Digest i lands at offset i*20, which stays inside T because T is exactly m digests
      		// long.
      		System.arraycopy(hash1, 0, T, (i * hashLength), hashLength);
    	}
    	byte[] mask = new byte[masklen];
    	System.arraycopy(T, 0, mask, 0, masklen);
    	return mask;
  	}

  	private static byte[] generateMask(byte[] Seed, int masklen, MessageDigest hash)
      	throws BadPaddingException
  	{
    	return mgf1(Seed, masklen, hash);
  	}

  	/**
  	 * Requires at least two bytes, a leading zero and at least one nonzero byte, then drops every
  	 * leading zero; data whose own first bytes are zero comes back shorter, e.g. {0,0,5,0} returns
  	 * {5,0}.
  	 */
  	private static byte[] removeZeroPadding(byte[] message) throws BadPaddingException
  	{
    	if (message.length < 2)
      	{throw new BadPaddingException("Decoding error.");}

    	if (message[0] != 0x00)
      	{throw new BadPaddingException("Decoding error.");}

	    int i;
	    for (i = 0; i < message.length && message[i] == 0; i++)
	    {};
	    if (i == message.length)
	      	{throw new BadPaddingException("Decoding error.");}

	    byte[] unpaddedMessage = new byte[message.length - i];
	    System.arraycopy(message, i, unpaddedMessage, 0, message.length - i);
	    return unpaddedMessage;
  	}

  	/**
  	 * Right-aligns real_message_length bytes from message_start in a keylength-byte array of
  	 * zeros, so removeZeroPadding finds the data after the leading zeros; the message may be at
  	 * most keylength - 2 bytes.
  	 */
  	private static byte[] padZeroBlock(byte[] source, int keylength, int message_start,
      int real_message_length) throws BadPaddingException
  	{
    	if (real_message_length > keylength - 2)
      	{throw new BadPaddingException("Message too long");}

    	// A message starting with a zero byte is rejected because removeZeroPadding would strip
    	// that byte together with the padding.
    	if (source[message_start] == 0x00)
      	{throw new BadPaddingException(
          "First block of Message must be zero, if blocktype 0 is chosen.");}

    	byte[] message = new byte[keylength];

    	System.arraycopy(source, message_start, message, keylength - real_message_length,
      		real_message_length);

    	return message;
  	}

  	/**
  	 * Expects 0x01, a run of 0xFF bytes, a 0x00 separator and then the data; any byte other than
  	 * 0xFF before the first zero is an error.
  	 */
  	private static byte[] unpadType1(byte[] message) throws BadPaddingException
  	{
    	if (message.length < 10)
      	{throw new BadPaddingException("Decoding error.");}

    	if (message[0] != 0x01)
      	{throw new BadPaddingException("Decoding error.");}
      int start_data=-1;
    	for (int i = 1; i < message.length - 1; i++)
    	{
      		if (message[i] == 0x00)
      		{
        		start_data = i + 1;
        		break;
      		}
      		else if (message[i] != ((byte) (0xFF)))
        		{throw new BadPaddingException("Decoding error FF.");}
    	}
    	// start_data stays -1 if no zero appears before the last byte; below 10 means fewer than
    	// eight 0xFF bytes, the minimum padType1 writes.
    	if (start_data < 10)
      	{throw new BadPaddingException("Decoding error.");}

    	byte[] unpaddedMessage = new byte[message.length - start_data];

    	System.arraycopy(message, start_data, unpaddedMessage, 0, message.length - start_data);

    	return unpaddedMessage;
  	}

  	/**
  	 * Layout is 0x01, keylength - len - 2 bytes of 0xFF, 0x00, then the data: keylength 128 and
  	 * len 100 give 26 padding bytes, and 1 + 26 + 1 + 100 = 128. The keylength - 10 limit keeps at
  	 * least eight padding bytes.
  	 */
  	private static byte[] padType1(byte[] source, int keylength, int message_start,
      int real_message_length) throws BadPaddingException
 	{
    	if (real_message_length > keylength - 10)
      {throw new BadPaddingException("Message too long");}

    	byte[] Padding = new byte[keylength - real_message_length - 2];

    	for (int i = 0; i < Padding.length; i++)
      {Padding[i] = ((byte) 0xFF);}

    	byte[] message = new byte[keylength];

    	System.arraycopy(blockType1Prefix, 0, message, 0, 1);
    	System.arraycopy(Padding, 0, message, 1, Padding.length);
    	System.arraycopy(zeroByte, 0, message, 1 + Padding.length, 1);
    	System.arraycopy(source, message_start, message, 2 + Padding.length, real_message_length);
    	return message;
 	}

  	/**
  	 * Same layout check as unpadType1, but the padding bytes are not inspected; only the first
  	 * zero after the 0x02 is searched for, and fewer than eight padding bytes are rejected.
  	 */
  	private static byte[] unpadType2(byte[] message) throws BadPaddingException
  	{
    	if (message.length < 10)
      	{throw new BadPaddingException("Decoding error.");}
    	if (message[0] != 0x02)
      	{throw new BadPaddingException("Decoding error.");}
    	int start_data=-1;
    	for (int i = 1; i < message.length - 1; i++)
    	{
      		if (message[i] == 0x00)
      		{
        		start_data = i + 1;
        		break;
      		}
    	}
    	if (start_data < 10)
      	{throw new BadPaddingException("Decoding error.");}
    	byte[] unpaddedMessage = new byte[message.length - start_data];
    	System.arraycopy(message, start_data, unpaddedMessage, 0, message.length - start_data);
    	return unpaddedMessage;
  	}

  	private static byte[] padType2(byte[] source, int keylength, int message_start,
      int real_message_length) throws BadPaddingException
  	{
    	if (real_message_length > keylength - 10)
      	{throw new BadPaddingException("Message too long");}

    	SecureRandom sr = SecRandom.getDefault();
    	byte[] dummy = new byte[5];
    	sr.nextBytes(dummy);
    	byte[] onebyte = new byte[1];
    	// init Padding bytes (non-zero random)
    	byte[] Padding = new byte[keylength - real_message_length - 2];
    	// Each padding byte is redrawn until nonzero, so the first 0x00 in the block is the
    	// separator unpadType2 looks for; keylength 128 and len 20 give 106 such bytes.
    	for (int i = 0; i < (keylength - real_message_length - 2); i++)
    	{
			do
			{
				sr.nextBytes(onebyte);
    		}
    		while (CryptoUtils.equalsBlock(onebyte, zeroByte));
    		Padding[i] = onebyte[0];
    	}
    	byte[] message = new byte[keylength];
    	System.arraycopy(blockType2Prefix, 0, message, 0, 1);
    	System.arraycopy(Padding, 0, message, 1, Padding.length);
    	System.arraycopy(zeroByte, 0, message, 1 + Padding.length, 1);
    	System.arraycopy(source, message_start, message, 2 + Padding.length, real_message_length);
    	return message;
  	}

  	/**
  	 * Takes the block as a 20-byte masked seed followed by the masked data block, the layout
  	 * oaepEncode produces, with no leading zero byte.
  	 */
  	private static byte[] oaepDecode(byte[] cipherText, byte[] label)
       throws BadPaddingException
  	{
		MessageDigest hash;
		try 
		{
			hash = MessageDigest.getInstance("SHA");
    	} 
    	catch (Exception e) 
		{
			throw new BadPaddingException("Can't initialize SHA. " + e.getMessage());
		}

    	// 41 bytes is the smallest block that holds the masked seed, the label hash and the 0x01
    	// separator.
    	if (cipherText.length < (2 * hashLength) + 1)
      {throw new BadPaddingException("Decoding error.");}

    	byte [] maskedSeed = new byte[hashLength];
    	System.arraycopy(cipherText, 0, maskedSeed, 0, hashLength);

    	byte [] dataBlock = new byte[cipherText.length - hashLength];
    	System.arraycopy(cipherText, hashLength, dataBlock, 0, cipherText.length - hashLength);

    	// Reverses oaepEncode: the seed mask comes from the masked data block, and the recovered
    	// seed then unmasks the data block.
    	byte [] seedMask = generateMask(dataBlock, hashLength, hash);
    	byte [] seed = xorBlocks(maskedSeed, seedMask);
    	byte [] rawData = xorBlocks(dataBlock, generateMask(seed, cipherText.length - hashLength, hash));

    	hash.reset();
    	byte [] labelHash = hash.digest(label);
    	byte [] dbLabelHash = new byte[hashLength];
    	int startOfData = -1;
    	System.arraycopy(rawData, 0, dbLabelHash, 0, hashLength);
    	// The first 20 unmasked bytes must equal SHA-1 of the label, so decoding needs the same
    	// label given at encoding.
    	if (!CryptoUtils.equalsBlock(labelHash, dbLabelHash))
      	{throw new BadPaddingException("Decoding error.");}

    	// The search starts right after the label hash, and the data begins one byte after the
    	// first 0x01 found.
    	for (int i = hashLength; i < rawData.length; i++)
    	{//got till true end of padding!!
      		if (rawData[i] == 1)
      		{
        		startOfData = i + 1;
        		break;
      		}
    	}
    	if (startOfData == -1)
      {throw new BadPaddingException("Decoding error.");}
    	byte [] unpaddedMessage = new byte[rawData.length - startOfData];
    	System.arraycopy(rawData, startOfData, unpaddedMessage, 0, rawData.length - startOfData);

    	return unpaddedMessage;
  	}

  	/**
  	 * Builds the data block as SHA-1(label), zero padding, 0x01 and the message: keyLength 128 and
  	 * len 50 give 128 - 50 - 41 = 37 padding bytes and a block of 20 + 37 + 1 + 50 = 108 bytes,
  	 * i.e. keyLength - 20.
  	 */
  	private static byte[] oaepEncode(byte[] message, byte[] label, int keyLength, int offset, int len)
            throws BadPaddingException 
  	{
    	MessageDigest hash;
    	try 
		{
      		hash = MessageDigest.getInstance("SHA");
    	} 
    	catch (Exception e) 
    	{
      		throw new BadPaddingException("Can't initialize SHA. " + e.getMessage());
    	}

    	// 41 bytes are reserved: 20 for the masked seed, 20 for the label hash and 1 for the
    	// separator.
    	int maxLength = keyLength - (2 * hashLength) - 1;
    	if (len > maxLength)
      	{throw new BadPaddingException("Message too long");}
    	byte [] Padding = new byte[keyLength - len - (2 * hashLength) - 1];

    	for (int i = 0; i < keyLength - len - (2 * hashLength) - 1; i++)
      	{Padding[i] = 0;}

    	
    	hash.reset();
    	byte [] labelHash = hash.digest(label);

    	byte [] dataBlock = new byte[labelHash.length + Padding.length + 1 + len];
    	System.arraycopy(labelHash, 0, dataBlock, 0, labelHash.length);
    	System.arraycopy(Padding, 0, dataBlock, labelHash.length, Padding.length);
    	System.arraycopy(blockType1Prefix, 0, dataBlock, labelHash.length + Padding.length, blockType1Prefix.length);
    	System.arraycopy(message, offset, dataBlock, labelHash.length + Padding.length + blockType1Prefix.length, len);

    	//generate seed
    	SecureRandom sr = SecRandom.getDefault();
    	byte[] dummy = new byte[5];
    	sr.nextBytes(dummy);

    	byte [] seed = new byte[hashLength];
    	sr.nextBytes(seed);

    	// The data block is masked with MGF1 of the random seed, then the seed with MGF1 of the
    	// masked block; output is maskedSeed then maskedDB, exactly keyLength bytes.
    	byte [] maskedDB = xorBlocks(dataBlock, generateMask(seed, keyLength - hashLength, hash));
    	byte [] maskedSeed = xorBlocks(seed, generateMask(maskedDB, hashLength, hash));

    	byte [] encoded = new byte[maskedSeed.length + maskedDB.length];
    	System.arraycopy(maskedSeed, 0, encoded, 0, maskedSeed.length);
    	System.arraycopy(maskedDB, 0, encoded, maskedSeed.length, maskedDB.length);

    	return encoded;
  	}

  	//a keytype of -1 tries OAEP first and falls back to the block type
  	//given by the first byte of the block
  	static synchronized byte[] decodeBlock(byte[] block, int keytype, byte[] paddingoptions)
    	throws BadPaddingException
  	{
    	byte [] result;

    	// With keytype -1, any exception from OAEP, a label mismatch included, falls back to the
    	// value of block[0]; a leading byte outside 0 to 3 then ends in Unknown blocktype.
    	if(keytype==-1)
    		try{return oaepDecode(block, paddingoptions);}
    		catch(Exception e){keytype=block[0];}
    	
    	if (keytype == 0x00)
      		result = removeZeroPadding(block);
      	else{if (keytype == 0x01)
      		result = unpadType1(block);
      		else{if (keytype == 0x02)
      			result = unpadType2(block);
      			else{if (keytype == 0x03)
      				result = oaepDecode(block, paddingoptions);
      				else
      					throw new BadPaddingException("Unknown blocktype !");}}}
    	return result;
  	}

  	//keytype 3 selects OAEP encoding
  	static synchronized byte[] encodeBlock(byte[] source, int keylength, int offset, int len, int keytype, byte[] paddingoptions)
  		throws BadPaddingException
  	{
    	// offset and len select the part of source to pad into keylength bytes; paddingoptions is
    	// used only as the OAEP label.
    	byte [] result;

    	if(keytype==0)
    		result = padZeroBlock(source, keylength, offset, len);
    	else
    		if(keytype==1)
    			result = padType1(source, keylength, offset, len);
    		else
    			if(keytype==2)
    				result = padType2(source, keylength, offset, len);
    			else
    				if(keytype==3)
    					result = oaepEncode(source, paddingoptions, keylength, offset, len);
    				else
      					throw new BadPaddingException("Unknown blocktype !");

    	return result;
  	}
}
