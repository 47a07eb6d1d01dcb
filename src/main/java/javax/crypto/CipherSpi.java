/*
 * Defines the engine contract behind Cipher. Cipher forwards each init, update, doFinal, parameter
 * and size query to the matching method here. getInstance calls engineSetMode and engineSetPadding
 * on a freshly found engine when the registered name lacks the requested mode or padding.
 * Wrapping, unwrapping and key-size queries have default bodies that throw RuntimeException, so
 * only engines supporting them need to override.
 */
package javax.crypto;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

public abstract class CipherSpi {
	/**
	 * Cipher calls this only in UNWRAP_MODE and with a key type from 1 to 3.
	 */
	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws NoSuchAlgorithmException, InvalidKeyException {
		throw new RuntimeException("engineUnwrap() is not supported by this cipher!");
	}

	protected byte[] engineWrap(Key key) throws InvalidKeyException, IllegalBlockSizeException {
		throw new RuntimeException("engineWrap() is not supported by this cipher!");
	}

	protected int engineGetKeySize(Key key) throws InvalidKeyException {
		throw new RuntimeException("engineGetKeySize() is not supported by this cipher!");
	}

	protected abstract int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws BadPaddingException, IllegalBlockSizeException, ShortBufferException;

	protected abstract byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws BadPaddingException, IllegalBlockSizeException;

	protected abstract int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException;

	protected abstract byte[] engineUpdate(byte[] input, int inputOffset, int inputLen);

	protected abstract void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidAlgorithmParameterException, InvalidKeyException;

	protected abstract void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException, InvalidKeyException;

	protected abstract void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException;

	protected abstract AlgorithmParameters engineGetParameters();

	protected abstract byte[] engineGetIV();

	protected abstract int engineGetOutputSize(int inputLen);

	protected abstract int engineGetBlockSize();

	/**
	 * A NoSuchPaddingException from here reaches the caller of getInstance. A
	 * NoSuchAlgorithmException from engineSetMode instead lets getInstance try the bare algorithm
	 * name when it occurs in the 'alg//padding' path.
	 */
	protected abstract void engineSetPadding(String padding) throws NoSuchPaddingException;

	protected abstract void engineSetMode(String mode) throws NoSuchAlgorithmException;
}
