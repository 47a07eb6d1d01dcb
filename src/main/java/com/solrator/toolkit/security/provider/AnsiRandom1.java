/*
 * Serves as a SecureRandomSpi that makes pseudorandom bytes by applying AES
 * encrypt-decrypt-encrypt with two keys to a time stamp plus counter block, then XOR-chaining the
 * result with a saved chain block. The keys and first chain block come from four SHA-1 digests of
 * the seed in engineSetSeed. If nothing has set the seeded flag, engineNextBytes first seeds
 * itself from the default seed generator. After that, nextOutputByte returns bytes from the
 * current 16-byte output block and builds a fresh block each time all 16 have been used.
 */
package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.util.ByteArray;

import iaik.security.cipher.SecretKey;
import iaik.security.md.SHA;
import iaik.security.random.RandomException;

import java.security.MessageDigest;
import java.security.SecureRandomSpi;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public class AnsiRandom1 extends SecureRandomSpi

{

    private int outputIndex;
    private byte[] counterBlock;
    private byte[] outputBlock;
    private byte[] chainBlock;
    private byte[] key1;
    private byte[] key2;
    private Cipher decryptor;
    private Cipher encryptor;
    /**
     * Set only in engineNextBytes after the automatic seeding, so that seeding happens once per
     * instance.
     */
    private boolean seeded;

    protected byte[] engineGenerateSeed(int numBytes)

    {
        byte[] bytes = null;
        byte[] result = null;

        result = new byte[numBytes];

        int i = 0;
        while (true) {

            bytes = iaik.security.random.SeedGenerator.getDefault().getSeed();
            // The last seed fetched is cut to the space left: with 20-byte seeds and numBytes 30,
            // the copies are 20 and then 10 bytes.
            System.arraycopy(bytes, 0, result, i, Math.min(bytes.length, numBytes - i));
            i += bytes.length;
            if (i >= numBytes)
                break;
        }

        return result;

    }

    protected void engineSetSeed(byte[] seed)

    {

        // Hashes the seed with SHA-1 four times (the second to fourth time with a
        // counter byte appended) to get both keys and the initial chain block.
        MessageDigest sha1_d = new SHA();
        byte[] counter = new byte[1];
        ByteArray hashedSeed = new ByteArray();
        ByteArray unhashedSeed = new ByteArray(seed);
        // Each pass hashes the current input and then prepares seed plus counter byte i for the
        // next pass, so the inputs hashed are the seed and the seed followed by 1, 2 and 3.
        for (int i = 1; i < 5; i++) {

            sha1_d.update(unhashedSeed.getArray());
            hashedSeed.append(sha1_d.digest());
            sha1_d.reset();
            counter[0] = (byte) i;
            unhashedSeed = new ByteArray(seed);
            unhashedSeed.append(counter);

        } // end for

        byte[] hashed_ba; // the array of 80 bytes after hashing

        hashed_ba = hashedSeed.getArray();
        // Splits the 80 digest bytes into a 32-byte encryption key, a 32-byte decryption key and a
        // 16-byte chain block.
        System.arraycopy(hashed_ba, 0, key1, 0, 32);

        System.arraycopy(hashed_ba, 32, key2, 0, 32);

        System.arraycopy(hashed_ba, 64, chainBlock, 0, 16);

        try

        {
            encryptor = Cipher.getInstance("AES/ECB/NoPadding");
            decryptor = Cipher.getInstance("AES/ECB/NoPadding");
            encryptor.init(Cipher.ENCRYPT_MODE, new SecretKey(key1, "RAW"));

            decryptor.init(Cipher.DECRYPT_MODE, new SecretKey(key2, "RAW"));

        }
        catch (Exception e)

        {
            throw new RandomException("Could not get AES algorithm!");
        }

    } // end engineSetSeed(BYTE)

    private byte nextOutputByte()

    {

        if (outputIndex == 0)

        {
            ByteArray arr = new ByteArray(System.currentTimeMillis());
            arr.append(counterBlock);
            try

            {

                // encrypt-decrypt-encrypt of the time and counter block
                byte[] lastDtpResult = null;
                // The same time-stamp block feeds both XORs below, and with NoPadding its length
                // must be a multiple of 16 bytes.
                lastDtpResult = encryptor.doFinal(arr.getArray());
                lastDtpResult = decryptor.doFinal(lastDtpResult);
                lastDtpResult = encryptor.doFinal(lastDtpResult);

                // new output block from the chain block
                outputBlock = xorBytes(lastDtpResult, chainBlock);
                outputBlock = encryptor.doFinal(outputBlock);
                outputBlock = decryptor.doFinal(outputBlock);
                outputBlock = encryptor.doFinal(outputBlock);

                // new chain block from the output block
                chainBlock = xorBytes(lastDtpResult, outputBlock);
                chainBlock = encryptor.doFinal(chainBlock);
                chainBlock = decryptor.doFinal(chainBlock);
                chainBlock = encryptor.doFinal(chainBlock);

                // Marks all 16 bytes of the new block as unread.
                outputIndex = outputBlock.length;

            }
            catch (BadPaddingException e)

            {
                throw new RandomException("Could not generate random bytes!");
            }
            catch (IllegalBlockSizeException ex)

            {
                throw new RandomException("Could not generate random bytes!");
            }

        } // end if

        // outputBlock.length - outputIndex counts up from 0 while outputIndex counts down, so a
        // 16-byte block yields elements 0 to 15 in order.
        return outputBlock[outputBlock.length - outputIndex--];

    } // end nextOutputByte

    protected void engineNextBytes(byte[] bytes)

    {
        // The ciphers exist only after engineSetSeed, so seeding has to happen before the first
        // nextOutputByte call.
        if (!seeded)

        {
            engineSetSeed(iaik.security.random.SeedGenerator.getDefault().getSeed());
            seeded = true;
        }

        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = nextOutputByte();
        }
    }

    static byte[] xorBytes(byte[] src, byte[] dest)

    {
        // Reads dest at each index of src, so dest must have at least src.length bytes.
        byte[] xored = new byte[src.length];
        for (int i = 0; i < xored.length; i++) {
            xored[i] = (byte) (src[i] ^ dest[i]);
        }
        return xored;
    }

    public AnsiRandom1() throws RandomException

    {
        // These arrays are the copy targets in engineSetSeed and must exist before it runs.
        key1 = new byte[32];
        key2 = new byte[32];
        chainBlock = new byte[16];
        outputBlock = new byte[16];
        counterBlock = new byte[8];
        seeded = false;
        String osName = System.getProperty("os.name");
        if (osName.equals("OS/390"))
            Entrust.enforceLicense();
    }

}
