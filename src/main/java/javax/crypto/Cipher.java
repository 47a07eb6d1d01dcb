/*
 * Wraps a provider-supplied CipherSpi behind a mode-checked front end. getInstance parses a
 * transformation string, finds an implementation through a provider lookup and builds the Cipher.
 * One of the init overloads must then run before update, doFinal, wrap, unwrap or getOutputSize
 * will work. Every init first passes through setOpmode, which validates the mode and clears the
 * initialized flag, then hands the key to the engine and sets the flag only if the engine returns.
 * Data calls check just that flag and forward unchanged to the engine, while wrap and unwrap also
 * demand the matching mode.
 */
package javax.crypto;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.StringTokenizer;

public class Cipher {
	/**
	 * Key-type codes accepted by unwrap; only the values 1 to 3 pass its switch.
	 */
	public static final int SECRET_KEY = 3;
	public static final int PRIVATE_KEY = 2;
	public static final int PUBLIC_KEY = 1;
	/**
	 * Operation modes; setOpmode accepts only these four values, and wrap and unwrap compare
	 * opmode against 3 and 4 directly.
	 */
	public static final int UNWRAP_MODE = 4;
	public static final int WRAP_MODE = 3;
	public static final int DECRYPT_MODE = 2;
	public static final int ENCRYPT_MODE = 1;
	/**
	 * Last mode accepted by setOpmode; it only means something while initialized is true.
	 */
	private int opmode;
	/**
	 * Set only after an engine init returns. setOpmode clears it, so if engineInit throws it stays
	 * false.
	 */
	private boolean initialized = false;
	/**
	 * Holds the transformation string exactly as passed to getInstance, not the name the engine
	 * was found under in a fallback lookup.
	 */
	private String algorithm;
	private CipherSpi spi;
	private Provider provider;

	/**
	 * Delegates to the engine, so the text depends entirely on the implementation.
	 */
	public String toString() {
		return spi.toString();
	}

	/**
	 * Always returns null; no exemption mechanism is attached to a Cipher here.
	 */
	public final ExemptionMechanism getExemptionMechanism() {
		return null;
	}

	public final Key unwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws NoSuchAlgorithmException, InvalidKeyException, IllegalStateException {
		// Requires both a completed init and UNWRAP_MODE, otherwise IllegalStateException. A key
		// type outside 1 to 3 raises the unchecked InvalidParameterException rather than
		// InvalidKeyException.
		if (initialized && opmode == 4 /* Cipher.UNWRAP_MODE */) {
			switch (wrappedKeyType) {
				case 1:
				case 2:
				case 3:
					return spi.engineUnwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);
				default:
					throw new InvalidParameterException(new StringBuffer("Invalid key type ").append(wrappedKeyType).append("!").toString());
			}
		} else {
			throw new IllegalStateException("Cipher not initialized for key unwrapping!");
		}
	}

	public final byte[] wrap(Key key) throws InvalidKeyException, IllegalBlockSizeException, IllegalStateException {
		// Same gate as unwrap but for WRAP_MODE; the CipherSpi default body throws a
		// RuntimeException if the engine does not override wrapping.
		if (initialized && opmode == 3 /* Cipher.WRAP_MODE */) {
			return spi.engineWrap(key);
		} else {
			throw new IllegalStateException("Cipher not initialized for key wrapping!");
		}
	}

	/**
	 * The doFinal and update overloads check only the initialized flag, not the mode, and forward
	 * to the engine unchanged, so offsets, lengths and output space are validated by the engine.
	 */
	public final int doFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws BadPaddingException, IllegalBlockSizeException, ShortBufferException, IllegalStateException {
		if (!initialized) {
			throw new IllegalStateException("Cipher not initialized yet!");
		} else {
			return spi.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
		}
	}

	public final int doFinal(byte[] input, int inputOffset, int inputLen, byte[] output) throws BadPaddingException, IllegalBlockSizeException, ShortBufferException, IllegalStateException {
		if (!initialized) {
			throw new IllegalStateException("Cipher not initialized yet!");
		} else {
			return spi.engineDoFinal(input, inputOffset, inputLen, output, 0);
		}
	}

	public final byte[] doFinal(byte[] input, int inputOffset, int inputLen) throws BadPaddingException, IllegalBlockSizeException, IllegalStateException {
		if (!initialized) {
			throw new IllegalStateException("Cipher not initialized yet!");
		} else {
			return spi.engineDoFinal(input, inputOffset, inputLen);
		}
	}

	public final byte[] doFinal(byte[] input) throws BadPaddingException, IllegalBlockSizeException, IllegalStateException {
		if (!initialized) {
			throw new IllegalStateException("Cipher not initialized yet!");
		} else {
			// Covers the whole array; a null input throws NullPointerException here before
			// reaching the engine.
			return spi.engineDoFinal(input, 0, input.length);
		}
	}

	public final int doFinal(byte[] output, int outputOffset) throws BadPaddingException, ShortBufferException, IllegalBlockSizeException, IllegalStateException {
		if (!initialized) {
			throw new IllegalStateException("Cipher not initialized yet!");
		} else {
			// Passes a null array with zero length, so only data the engine already buffered is
			// finished.
			return spi.engineDoFinal(null, 0, 0, output, outputOffset);
		}
	}

	public final byte[] doFinal() throws BadPaddingException, IllegalBlockSizeException, IllegalStateException {
		if (!initialized) {
			throw new IllegalStateException("Cipher not initialized yet!");
		} else {
			return spi.engineDoFinal(null, 0, 0);
		}
	}

	public final int update(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException, IllegalStateException {
		if (!initialized) {
			throw new IllegalStateException("Cipher not initialized yet!");
		} else {
			return spi.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
		}
	}

	public final int update(byte[] input, int inputOffset, int inputLen, byte[] output) throws ShortBufferException, IllegalStateException {
		if (!initialized) {
			throw new IllegalStateException("Cipher not initialized yet!");
		} else {
			return spi.engineUpdate(input, inputOffset, inputLen, output, 0);
		}
	}

	public final byte[] update(byte[] input, int inputOffset, int inputLen) throws IllegalStateException {
		if (!initialized) {
			throw new IllegalStateException("Cipher not initialized yet!");
		} else {
			return spi.engineUpdate(input, inputOffset, inputLen);
		}
	}

	public final byte[] update(byte[] input) throws IllegalStateException {
		if (!initialized) {
			throw new IllegalStateException("Cipher not initialized yet!");
		} else {
			return spi.engineUpdate(input, 0, input.length);
		}
	}

	/**
	 * Because setOpmode runs first, a certificate rejected below leaves the cipher uninitialized.
	 * The certificate must be non-null, since its public key is read unconditionally.
	 */
	public final void init(int opmode, Certificate certificate, SecureRandom secureRandom) throws InvalidKeyException {
		setOpmode(opmode);
		if (certificate instanceof X509Certificate) {
			boolean[] keyUsage = ((X509Certificate) certificate).getKeyUsage();
			if (keyUsage != null) {
				// For an X.509 certificate with a key usage extension, bit 3 (data encipherment)
				// must be set for ENCRYPT_MODE and bit 2 (key encipherment) for WRAP_MODE. Decrypt
				// and unwrap modes are not checked, and other certificate types skip the check.
				if (opmode == 1 && !keyUsage[3]) {
					throw new InvalidKeyException("Certificate may not be used for data encipherment!");
				}

				if (opmode == 3 && !keyUsage[2]) {
					throw new InvalidKeyException("Certificate may not be used for key encipherment!");
				}
			}
		}

		this.spi.engineInit(opmode, certificate.getPublicKey(), secureRandom);
		this.initialized = true;
	}

	public final void init(int opmode, Certificate certificate) throws InvalidKeyException {
		this.init(opmode, certificate, null);
	}

	/**
	 * Each key-based init keeps the same order: validate the mode and clear the flag, let the
	 * engine initialise, then mark initialized. An exception from the engine leaves the flag
	 * false.
	 */
	public final void init(int opmode, Key key, AlgorithmParameters algorithmParameters, SecureRandom secureRandom) throws InvalidAlgorithmParameterException, InvalidKeyException {
		setOpmode(opmode);
		this.spi.engineInit(opmode, key, algorithmParameters, secureRandom);
		this.initialized = true;
	}

	public final void init(int opmode, Key key, AlgorithmParameters algorithmParameters) throws InvalidAlgorithmParameterException, InvalidKeyException {
		setOpmode(opmode);
		this.spi.engineInit(opmode, key, algorithmParameters, null);
		this.initialized = true;
	}

	public final void init(int opmode, Key key, AlgorithmParameterSpec algorithmParameterSpec, SecureRandom secureRandom) throws InvalidAlgorithmParameterException, InvalidKeyException {
		setOpmode(opmode);
		this.spi.engineInit(opmode, key, algorithmParameterSpec, secureRandom);
		this.initialized = true;
	}

	public final void init(int opmode, Key key, AlgorithmParameterSpec algorithmParameterSpec) throws InvalidAlgorithmParameterException, InvalidKeyException {
		setOpmode(opmode);
		this.spi.engineInit(opmode, key, algorithmParameterSpec, null);
		this.initialized = true;
	}

	public final void init(int opmode, Key key, SecureRandom secureRandom) throws InvalidKeyException {
		setOpmode(opmode);
		this.spi.engineInit(opmode, key, secureRandom);
		this.initialized = true;
	}

	public final void init(int opmode, Key key) throws InvalidKeyException {
		setOpmode(opmode);
		this.spi.engineInit(opmode, key, null);
		this.initialized = true;
	}

	/**
	 * Rejects any mode outside 1 to 4 with the unchecked InvalidParameterException before touching
	 * state. Accepted modes reset initialized, so a re-init that fails cannot leave the previous
	 * setup usable.
	 */
	private void setOpmode(int opmode) throws InvalidParameterException {
		switch (opmode) {
			case 1:
			case 2:
			case 3:
			case 4:
				this.opmode = opmode;
				this.initialized = false;
				break;
			default:
				throw new InvalidParameterException(new StringBuffer("Invalid opmode ").append(opmode).append("!").toString());
		}
	}

	/**
	 * Parameters, IV and block size go straight to the engine without the initialized check that
	 * getOutputSize applies.
	 */
	public final AlgorithmParameters getParameters() {
		return this.spi.engineGetParameters();
	}

	public final byte[] getIV() {
		return this.spi.engineGetIV();
	}

	public final int getOutputSize(int inputLen) throws IllegalStateException {
		if (!this.initialized) {
			throw new IllegalStateException("Cipher not initialized yet!");
		} else {
			return this.spi.engineGetOutputSize(inputLen);
		}
	}

	public final int getBlockSize() {
		return this.spi.engineGetBlockSize();
	}

	public final String getAlgorithm() {
		return this.algorithm;
	}

	public final Provider getProvider() {
		return this.provider;
	}

	public static Cipher getInstance(String transformation, String provider) throws NoSuchPaddingException, NoSuchProviderException, NoSuchAlgorithmException {
		// Splits on '/' into algorithm, optional mode and optional padding. StringTokenizer drops
		// empty segments, so 'A//P' counts as algorithm plus mode 'P', and an empty string throws
		// NoSuchElementException.
		StringTokenizer tokenizer = new StringTokenizer(transformation, "/");
		String algName = tokenizer.nextToken();
		// A bare algorithm name is looked up once, with no mode or padding set.
		if (!tokenizer.hasMoreTokens()) {
			IaikSecurity engine = new IaikSecurity(algName, "Cipher", provider);
			CipherSpi spi = (CipherSpi) engine.getImplementation();
			return new Cipher(spi, engine.getProvider(), transformation);
		} else {
			String mode = tokenizer.nextToken();
			String padding = null;
			if (tokenizer.hasMoreTokens()) {
				padding = tokenizer.nextToken();
			}

			if (tokenizer.hasMoreTokens()) {
				throw new NoSuchAlgorithmException(new StringBuffer("Invalid cipher transform: ").append(transformation).toString());
			} else {
				// Falls back in order: the full transformation, then 'alg/mode' with the padding
				// applied afterwards, then 'alg//padding' with the mode applied, and finally the
				// bare algorithm with both applied. For 'DES/CBC/PKCS5Padding' the names tried are
				// 'DES/CBC/PKCS5Padding', 'DES/CBC', 'DES//PKCS5Padding', then 'DES'.
				try {
					IaikSecurity engine = new IaikSecurity(transformation, "Cipher", provider);
					CipherSpi spi = (CipherSpi) engine.getImplementation();
					return new Cipher(spi, engine.getProvider(), transformation);
				} catch (NoSuchAlgorithmException e) {
					try {
						IaikSecurity engine = new IaikSecurity(new StringBuffer(String.valueOf(algName)).append("/").append(mode).toString(), "Cipher", provider);
						CipherSpi spi = (CipherSpi) engine.getImplementation();
						if (padding != null) {
							// A NoSuchPaddingException here is not caught and ends the search,
							// unlike a missing algorithm name.
							spi.engineSetPadding(padding);
						}

						return new Cipher(spi, engine.getProvider(), transformation);
					} catch (NoSuchAlgorithmException padalg) {
						if (padding != null) {
							try {
								IaikSecurity engine = new IaikSecurity(new StringBuffer(String.valueOf(algName)).append("//").append(padding).toString(), "Cipher", provider);
								CipherSpi spi = (CipherSpi) engine.getImplementation();
								spi.engineSetMode(mode);
								return new Cipher(spi, engine.getProvider(), transformation);
							} catch (NoSuchAlgorithmException modalg) {
								;
							}
						}

						// Last resort: any NoSuchAlgorithmException or NoSuchPaddingException from
						// here propagates to the caller.
						IaikSecurity engine = new IaikSecurity(algName, "Cipher", provider);
						CipherSpi spi = (CipherSpi) engine.getImplementation();
						spi.engineSetMode(mode);
						if (padding != null) {
							spi.engineSetPadding(padding);
						}

						return new Cipher(spi, engine.getProvider(), transformation);
					}
				}
			}
		}
	}

	/**
	 * Passes a null provider name; a NoSuchProviderException in that case is turned into an
	 * unchecked RuntimeException.
	 */
	public static Cipher getInstance(String transformation) throws NoSuchPaddingException, NoSuchAlgorithmException {
		Cipher cipher = null;

		try {
			cipher = getInstance(transformation, null);
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
			throw new RuntimeException("InternalError!");
		}

		return cipher;
	}

	/**
	 * Starts uninitialized with opmode 0, so an init call must follow before any data call.
	 */
	protected Cipher(CipherSpi spi, Provider provider, String algorithm) {
		this.spi = spi;
		this.provider = provider;
		this.algorithm = algorithm;
	}
}
